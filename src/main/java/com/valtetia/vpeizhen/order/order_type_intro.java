/*
 * Shows the introduction page for one service package and lets the user go on to buy it. onCreate
 * reads the package id and the hospital, department and doctor picked earlier, shows a progress
 * dialog and starts load_data. The worker thread fetches the package record through getJson,
 * copies its fields into this activity and posts a message. The UI handler then formats the price
 * line and loads the record's page URL into the WebView. When that page finishes, the dialog
 * closes and the content and bottom bar appear. The buy button then forwards everything to one of
 * two input screens, chosen by the record's order type.
 */
package com.valtetia.vpeizhen.order;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.R;
import com.valtetia.vpeizhen.base.AsyncImageTask;
import com.valtetia.vpeizhen.base.GlobalVar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONArray;
import org.json.JSONObject;

public class order_type_intro extends Activity implements AbsListView.OnScrollListener {
	private TextView mTextView;
	private ImageButton mImageButton;
	private List<Map <String, Object>> mList;
	private SimpleAdapter mAdapter;
	/**
	 * Background loader started by load_data. Cancelling the progress dialog interrupts it, and
	 * the worker checks isInterrupted before posting any result.
	 */
	private Thread myThread;
	private ProgressDialog pd1;
	private RelativeLayout line_bottom;
    /**
     * Incremented by the number of records each successful load returns, so it holds the running
     * total of records read.
     */
    private int fromLoad = 0;
    private int LoadStep = 10;
    private String filter_user  ="";
    private int del_id;
    private ImageView img_intro;
    private AsyncImageTask imageTask;
    private String BaseUrl;
    private String userid;
    private WebView webView;
    
    private String pic;
    /**
     * Page URL from the server record; message 1 loads it into the WebView.
     */
    private String net;
    private TextView txt_title, txt_content, txt_note;
    /**
     * orderType comes from the record's "order_type" and selects the screen the buy button opens:
     * "0" or "1"; any other value makes the button do nothing.
     */
    private String title, content, note, orderType;
    private LinearLayout line_all;
    /**
     * Raw discount string from the server, where "1" means no discount.
     */
    private String discount;
    private  String dep_name,dep_id ,hos_id,hos_name,doctor_id,doctor_name;
    private String order_title;
    private Button btn_buy;
    private String type_id, need_doctor, need_reg, price,unit;
    private TextView txt_buy;
    private GestureDetector mGestureDetector;
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		   //设置无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.order_type_intro);
        imageTask = new AsyncImageTask(); 
        GlobalVar appState = (GlobalVar) getApplicationContext();
        BaseUrl=appState.getHost();
        // userid feeds the request signature in getJson, which reads both values again from
        // GlobalVar on each call.
        userid= appState.getLoginUserId();
        
        Button right = (Button)findViewById(R.id.b_finish);
        right.setVisibility(View.GONE);
        Intent intent = getIntent();
        type_id = intent.getStringExtra("type_id");
        
        hos_id = intent.getStringExtra("hos_id");
        hos_name = intent.getStringExtra("hos_name");
        dep_id = intent.getStringExtra("dep_id");
        dep_name = intent.getStringExtra("dep_name");
        doctor_id = intent.getStringExtra("doctor_id");
        doctor_name = intent.getStringExtra("doctor_name");
        
        mTextView = (TextView)findViewById(R.id.tvTop);
        mTextView.setText("套餐介绍");
        
        txt_buy = (TextView)findViewById(R.id.txt_buy);
        
        webView = (WebView)findViewById(R.id.webView);
        // onPageFinished uses pd1, line_all and line_bottom, which are assigned further down. This
        // works only because the callback cannot fire until message 1 calls loadUrl, after
        // onCreate has returned.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pd1.dismiss();
                line_all.setVisibility(View.VISIBLE);
                line_bottom.setVisibility(View.VISIBLE);
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
            }

        
    });
     webView.getSettings().setJavaScriptEnabled(true);
     webView.getSettings().setDefaultTextEncodingName("utf-8");  
     
        
        getString(R.string.about_file);
        
        line_all = (LinearLayout) findViewById(R.id.line_all);
        // Content and bottom bar stay hidden until the page finishes loading. If the load fails or
        // is cancelled, they are never shown.
        line_all.setVisibility(View.GONE);
        
        line_bottom = (RelativeLayout)findViewById(R.id.line_bottom);
        line_bottom.setVisibility(View.GONE);
      
        mImageButton = (ImageButton)findViewById(R.id.ib_top);
        mImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
  
        
        btn_buy = (Button)findViewById(R.id.btn_buy);
        btn_buy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				  // Compares with orderType.equals, so orderType must already be set by a
				  // successful load. Both branches pass the same extras; the "1" branch also adds
				  // edit_type.
				  if (orderType.equals("0")) {
					  Intent i = new Intent(order_type_intro.this, cost_input.class);
		              Bundle bundle = new Bundle();
		              bundle.putString("type_id", type_id);	
		              bundle.putString("need_doctor", need_doctor);
		              bundle.putString("need_reg", need_reg);
		              bundle.putString("edit_flag", "0");
		              bundle.putString("money", price);
		              bundle.putString("title", title);
		              bundle.putString("hos_id", hos_id);
		              bundle.putString("hos_name", hos_name);
		              bundle.putString("dep_id", dep_id);
		              bundle.putString("dep_name", dep_name);
		              bundle.putString("doctor_id", doctor_id);
		              bundle.putString("doctor_name", doctor_name);
		              bundle.putString("unit", unit);
		              bundle.putString("discount", discount);
		              i.putExtras(bundle); 
		              startActivity(i);
				  } else if (orderType.equals("1")) {
					  Intent i = new Intent(order_type_intro.this, cost_input_peihu.class);
		              Bundle bundle = new Bundle();
		              bundle.putString("type_id", type_id);	
		              bundle.putString("need_doctor", need_doctor);
		              bundle.putString("need_reg", need_reg);
		              bundle.putString("edit_flag", "0");
		              bundle.putString("money", price);
		              bundle.putString("title", title);
		              bundle.putString("hos_id", hos_id);
		              bundle.putString("hos_name", hos_name);
		              bundle.putString("dep_id", dep_id);
		              bundle.putString("dep_name", dep_name);
		              bundle.putString("doctor_id", doctor_id);
		              bundle.putString("doctor_name", doctor_name);
		              bundle.putString("unit", unit);
		              bundle.putString("discount", discount);
		              bundle.putString("edit_type", "1");
		              i.putExtras(bundle); 
		              startActivity(i);
				  }


			}
		});
        
        
        pd1 = new ProgressDialog(this);    
        // Back cancels the dialog, and the cancel listener interrupts the loader. Touching outside
        // does not cancel it.
        pd1.setCancelable(true);// 设置是否可以通过点击Back键取消   
        pd1.setCanceledOnTouchOutside(false);// 设置在点击Dialog外是否取消Dialog进度条     
        pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {  
             public void onCancel(DialogInterface dialog) {  
              if (myThread!=null) myThread.interrupt();  // 设置取消对话框时退出更新线程
              myThread = null;
             }  
        });
        pd1.setMessage("正在加载数据,请稍候......");  
        pd1.show();
		
        // Called after pd1 exists, because every handler path expects the dialog to be there.
        load_data(); //定义一个由异步线程查询数据的 函数，以便一进入activity,就启动，并显示进度条
	  }
	
	
	 /**
	  * Runs on the main thread and reads the fields the worker wrote before it sent the message.
	  * what 1 is a successful load; 2 and 4 are load failures.
	  */
	 private Handler myHandler =  new  Handler() 
   {  public void  handleMessage(Message msg) { 
       switch(msg.what) {
       case 1:
             String price_text = "";
        		if (!discount.equals("1"))  {
        		
        			try {
        				// Turns a fraction into the tenths shown before "折". For example, "0.7"
        				// gives round(70.0)=70, then 70/10.0=7.0, shown as "7.0". "0.85" gives 85,
        				// then 8.5.
        				Double discount_d = Math.round(Double.valueOf(discount) * 100) / 10.0; // 0.7 shows 7.0
        				String dis_temp = Double.toString(discount_d);
            			// If discount is not a number, the exception is swallowed and the price
            			// line is left empty.
            			price_text = "价格: " +  price +" 元/"+ unit + "  " +  dis_temp + "折优惠";
        			} catch (Exception e) {
        				
        			}             
                } else {
            		price_text = "价格: " +  price +" 元/"+ unit;
                }
        		
        		txt_buy.setText(price_text);
    	       // The progress dialog stays up until the page finishes and onPageFinished dismisses
    	       // it.
    	       webView.loadUrl(net);
          
          break;
       case 2: 
    	    if (pd1!=null) {pd1.dismiss();}
            Toast.makeText(order_type_intro.this, "读取数据错误！", Toast.LENGTH_LONG).show();
            break;
       case 3: 
    	   if (pd1!=null) {pd1.dismiss();}
          mAdapter.notifyDataSetChanged(); 
          Toast.makeText(order_type_intro.this, "网络连接错误，请检查网络！", Toast.LENGTH_LONG).show();
          break;
       case 4:
    	    if (pd1!=null) {
    	          Toast.makeText(order_type_intro.this,"读取数据错误，请稍候重试！", Toast.LENGTH_LONG).show();
    	    }
    	   break;
       case 5: 
    	   if (pd1!=null) {pd1.dismiss();}
    	   
       	   mList.remove(del_id);
  
         mAdapter.notifyDataSetChanged(); 
		 
		    Toast.makeText(order_type_intro.this, "记录删除成功！", Toast.LENGTH_LONG).show();  
		 
            break;
       case 6:
        	 if (pd1!=null) {pd1.dismiss();}
             Toast.makeText(order_type_intro.this, "数据删除失败！", Toast.LENGTH_LONG).show();
        	   break;
       
       
       }
       super.handleMessage(msg);
   }
 };
	 
	 
	 
	 
// 返回查询的数据 数组	 
 public Return_Type getJson(int from, int step ,String  f_user)
    {
	 // Builds a signed GET request for the record whose id is type_id. The "para" value comes from
	 // GlobalVar.MD5_url(userid, da), using the same timestamp sent as "da".
	 GlobalVar appState = (GlobalVar) getApplicationContext();
		BaseUrl=appState.getHost(); 
		userid= appState.getLoginUserId();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid",  userid+""));
		params.add(new BasicNameValuePair("type", "get_type_detail_new"));
		params.add(new BasicNameValuePair("rec_id", type_id));
		
        String da = GlobalVar.get_date_time(); 
        String para = GlobalVar.MD5_url(userid, da);
        params.add(new BasicNameValuePair("para",  para));      	//MD5加密的密钥
		params.add(new BasicNameValuePair("da", da));
        
	    Return_Type ret = new Return_Type();
	    JSONArray jsonArray;
		try { 
			   String paramString = URLEncodedUtils.format(params, "utf-8");
		        // Final form is BaseUrl + "get_bill.php?" + the URL-encoded parameters, so BaseUrl
		        // must end with a path separator.
		        String httpUrl =  BaseUrl + "get_bill.php?" + paramString;
		        HttpGet httpRequest = new HttpGet(httpUrl);//创建HttpGet对象。	 
		        HttpClient httpclient = new DefaultHttpClient();
		        // 15 s to connect, then up to 60 s of socket inactivity while reading.
		        httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000); // 设置连接超时
		        httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);   // 设置请求超时
		        HttpResponse  httpResponse = httpclient.execute(httpRequest); //运行HttpGet对象
		        if(httpResponse.getStatusLine().getStatusCode() == 200){//判断是否请求成功，即响应码是否为200
		        		
		        	  StringBuilder builder = new StringBuilder();
		        	  // Reads the body with the platform default charset and joins the lines
		        	  // without their line breaks.
		        	  BufferedReader bufferedReader = new BufferedReader(
		        	            new InputStreamReader(httpResponse.getEntity().getContent()));
		        	  for (String s = bufferedReader.readLine(); s != null; s = bufferedReader.readLine()) {
		        	        builder.append(s);
		        	    }
		        	    Log.i("cat", ">>>>>>"+builder.toString());
		        	 
		        	     // The server reports this case with the plain body "40024" instead of
		        	     // JSON. Any other body must parse as a JSON array, or the exception below
		        	     // gives type 4.
		        	     if (!builder.toString().equals("40024")) {

			           jsonArray = new JSONArray(builder.toString());
			            ret.rec_type = 1;
						ret.rec_data =  jsonArray;
		        	   } else {
		        		   ret.rec_type = 2;
							ret.rec_data =  null;   
		        	   }
		        }
		        else{
		        	   ret.rec_type = 3;
		   			ret.rec_data =  null;
		        }
		    }
		    catch(Exception e){
		    	
		    	// Covers network failures, timeouts and malformed JSON alike.
		    	ret.rec_type = 4;
	   			ret.rec_data =  null;

		    }	
		
		return ret;
	 
    }
 
 


	
	 
	@Override 
   public void onScroll(AbsListView view, int firstVisibleItem,    
            int visibleItemCount, int totalItemCount) {
				
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	/**
	 * Runs getJson off the main thread and reports back only through myHandler. If the thread is
	 * interrupted, it posts nothing, so the dialog and hidden layout remain as they are.
	 */
	public void load_data()  {
		        myThread = new  Thread()  {
		              	 public void run()  {
		              	   // Prepares a Looper for this worker thread before any other work.
		              	   Looper.prepare();
		              		 try {
			              		order_type_intro.Return_Type bscont = getJson(fromLoad, LoadStep ,filter_user);
				   	           Log.v("report", "从服务器读取数据完成！");     
				   	        
				   	           // Skips all processing when the dialog was cancelled while the
				   	           // request was in flight.
				   	           if (!isInterrupted()) {
							        if (bscont.rec_type == 1) {
							        	       fromLoad = fromLoad + bscont.rec_data.length();  //总记录数
									          // Each record overwrites the same fields, so with
									          // several records the last one decides what is shown
									          // and bought.
									          for (int i=0; i< bscont.rec_data.length(); i++) {
									        	  JSONObject  item = bscont.rec_data.getJSONObject(i);
									        	  
									        	  Map <String,Object> ob =  new HashMap<String, Object>();
									        	  
									        	  type_id = item.getString("type_id");
									        	  title = item.getString("title");
									        	  net = item.getString("net");
									        	  
									        	  need_reg = item.getString("need_reg");
									        	  need_doctor = item.getString("need_doctor");
									        	  price = item.getString("price");
									        	  discount = item.getString("discount");
									        	  unit = item.getString("unit");
									        	  // getString throws if a key is missing, and that
									        	  // exception sends message 4.
									        	  orderType = item.getString("order_type");
									        	System.out.println(net); 
									        	
									        	
									            }
				    	   // 这个数据加载完需要发个消息给刷新列表界面
				    	   // An empty reply leaves nothing to show: it is a read error.
				    	   if (!isInterrupted())  {  myHandler.sendEmptyMessage(bscont.rec_data.length() > 0 ? 1 : 2); }
									      } else {
									    	  // Types 2, 3 and 4 from getJson all end up here as
									    	  // the same read-error message.
									    	  myHandler.sendEmptyMessage(2); 
									      }
				   	      }
						      
				   	   } catch (Exception e)   {
		     		    // Reached when reading the JSON records fails; a request failure inside
		     		    // getJson arrives as type 4 and goes to message 2 instead.
		     		    myHandler.sendEmptyMessage(4); 
		     		}
				   	   
	        	}
              };
              myThread.start(); //启动线程     
    }
		
	
//定义返回数据类型
	public class  Return_Type
	{
		// rec_type: 1: 有数据返回
		//           2: 服务器返回 40024
		//           3: 响应码不是 200
		//           4: 请求或解析出错
		public int rec_type;
		
		/**
		 * Holds the parsed array only when rec_type is 1; it is null otherwise.
		 */
		public JSONArray rec_data;
	}
	   
}
