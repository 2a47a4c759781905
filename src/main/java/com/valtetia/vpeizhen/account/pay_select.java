/*
 * Lets a logged-in user either pay an order or top up their account, choosing among hospital,
 * WeChat, Alipay and bank options. onCreate wires the option rows, which set pay_id and swap the
 * check images, then reads the inputType extra so initWidget can fill the labels and compute
 * real_pay. The pay button dispatches on pay_id: Alipay runs on a new thread handed myHandler,
 * while hospital payment asks for confirmation and then runs pay_at_hospital, which sends a GET to
 * account.php. Background results come back to myHandler as message codes 1 to 3, and success
 * opens pay_notice, whose result code 1 also closes this screen.
 */
package com.valtetia.vpeizhen.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetia.vpeizhen.R;
import com.valtetia.vpeizhen.alipay.Alipay;
import com.valtetia.vpeizhen.alipay.PayResult;
import com.valtetia.vpeizhen.base.GlobalVar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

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

public class pay_select extends Activity {
    private	ImageButton mImageButton;
    private ProgressDialog pd1;
    /**
     * Holds the running hospital-payment thread so that cancelling pd1 can interrupt it; it is
     * null when no such payment is in progress.
     */
    private Thread myThread;
    private GlobalVar appState;
    private TextView mTextView,lab_title,lab_serviceid,lab_pay_money,lab_will_pay,lab_account;
    private View lab_will_pay_layout;
    /**
     * These strings are filled by initWidget and read later by the payment threads and
     * call_notice. real_pay is the amount actually charged: pay_money minus account_money for
     * orders, or pay_money itself for recharges.
     */
    private String userid,serviceid,order_title,rec_id,inputType,pay_money,real_pay,account_money;
    /**
     * Reset from the host and rebuilt on every pay_at_hospital run.
     */
    private String BaseUrl;
    private ImageView img_hos,img_wechat,img_alipay,img_bank;
    private LinearLayout line_hospital,line_wechat,line_alipay,line_bank;
    /**
     * Selected payment option: 1 hospital, 2 WeChat, 3 Alipay, 4 bank. The option rows set it; the
     * pay button and call_notice read it.
     */
    private long pay_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //不要标题栏
        setContentView(R.layout.pay_select);
        mTextView = (TextView) findViewById(R.id.tvTop);
        lab_will_pay_layout = findViewById(R.id.lab_will_pay_layout);//实际支付那一行分割线
        Button btn_pay = (Button) findViewById(R.id.btn_pay);

        mTextView.setText("我的帐户"); // 设置标题

        mImageButton = (ImageButton) findViewById(R.id.ib_top);
        mImageButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                finish();
            }
        });
        pd1 = new ProgressDialog(this);
        pd1.setCancelable(true);  //可按返回键取消，取消时中断支付线程
        pd1.setCanceledOnTouchOutside(false); //点对话框以外的地方，对话框也不消失
        pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // The dialog can be cancelled when no thread has been started yet, hence the null
                // check.
                if (myThread!=null)
                {
                    myThread.interrupt();
                }
                myThread=null;
            }
        });
        lab_account= (TextView) findViewById(R.id.lab_account);

        Button right=(Button)findViewById(R.id.b_finish);
        right.setVisibility(View.GONE);

        // The cast succeeds only if the app's Application class is GlobalVar.
        appState=(GlobalVar)getApplicationContext();
        userid=this.appState.getLoginUserId();

        img_hos = (ImageView) findViewById(R.id.img_hospital);
        img_wechat = (ImageView) findViewById(R.id.img_wechat);
        img_alipay = (ImageView) findViewById(R.id.img_alipay);
        img_bank = (ImageView) findViewById(R.id.img_bank);
        // The branches cover pay_id values 1, 2 and 3 only; value 4 (bank) has no branch, so with
        // it selected the button does nothing.
        btn_pay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pay_id == 1) {
                    ask_will_pay();
                }else if (pay_id==3){
                    final Alipay alipay = new Alipay(pay_select.this);
                    Runnable payRunnable = new Runnable() {
                        //这里是调用支付操作
                        @Override
                        public void run() {
                            // Orders pass type 1 with a fixed description text; recharges pass
                            // type 2 with the userid in that slot. Both send real_pay as the
                            // amount.
                            if (inputType.equals("1")) {
                                alipay.pay(myHandler, 1, serviceid, order_title, "此单测试", real_pay);
                                Log.i("order_title",order_title);
                            } else{
                                alipay.pay(myHandler, 2, serviceid, order_title, userid, real_pay);
                            }
                        }
                    };
                    // 必须异步调用
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                }else if (pay_id==2){
                    Toast.makeText(pay_select.this,"暂未开通微信支付！",Toast.LENGTH_LONG).show();
                }
            }
        });

        // Set after the listeners are installed, so a tap on the pay button with no row chosen
        // goes to Alipay.
        pay_id=3;//默认支付宝

        line_hospital= (LinearLayout) findViewById(R.id.line_hospital);
        line_hospital.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View v){

                // Each row sets its own pay_id and marks only its own image as checked, which
                // keeps exactly one option shown as selected.
                pay_id=1;
                img_hos.setImageResource(R.drawable.pay_check);
                img_wechat.setImageResource(R.drawable.pay_uncheck);
                img_alipay.setImageResource(R.drawable.pay_uncheck);
                img_bank.setImageResource(R.drawable.pay_uncheck);
            }
        });
        line_wechat= (LinearLayout) findViewById(R.id.line_wechat);
        line_wechat.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View v){
                pay_id=2;
                img_hos.setImageResource(R.drawable.pay_uncheck);
                img_wechat.setImageResource(R.drawable.pay_check);
                img_alipay.setImageResource(R.drawable.pay_uncheck);
                img_bank.setImageResource(R.drawable.pay_uncheck);
            }
        });
        line_alipay= (LinearLayout) findViewById(R.id.line_alipay);
        line_alipay.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View v){
                pay_id=3;
                img_hos.setImageResource(R.drawable.pay_uncheck);
                img_wechat.setImageResource(R.drawable.pay_uncheck);
                img_alipay.setImageResource(R.drawable.pay_check);
                img_bank.setImageResource(R.drawable.pay_uncheck);
            }
        });
        line_bank= (LinearLayout) findViewById(R.id.line_bank);
        // Hiding the bank row means pay_id 4 cannot be chosen through the UI.
        line_bank.setVisibility(View.GONE);
        line_bank.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View v){
                pay_id=4;
                img_hos.setImageResource(R.drawable.pay_uncheck);
                img_wechat.setImageResource(R.drawable.pay_uncheck);
                img_alipay.setImageResource(R.drawable.pay_uncheck);
                img_bank.setImageResource(R.drawable.pay_check);
            }
        });

        Intent intent=getIntent();
        inputType=intent.getStringExtra("inputType");///1:订单支付  其他：用户充值
        Log.i("inputType",inputType);
        // Must run after line_hospital is looked up, because the recharge branch hides it. The
        // inputType extra must be present: equals on a null string throws NullPointerException.
        initWidget(inputType);
    }

    public void initWidget(String inputtype){
        lab_title= (TextView) findViewById(R.id.lab_title);
        lab_serviceid= (TextView) findViewById(R.id.lab_serviceid);
        lab_pay_money= (TextView) findViewById(R.id.lab_pay_money);
        lab_will_pay= (TextView) findViewById(R.id.lab_will_pay);

        // For orders, every value comes from the intent extras passed through trimStr.
        if (inputtype.equals("1")){ //订单支付
            Intent intent=getIntent();
            rec_id=this.appState.trimStr(intent.getStringExtra("rec_id"));
            serviceid=this.appState.trimStr(intent.getStringExtra("serviceid"));
            order_title=this.appState.trimStr(intent.getStringExtra("order_title"));
            pay_money=this.appState.trimStr(intent.getStringExtra("pay_money"));
            account_money = this.appState.trimStr(intent.getStringExtra("account_money"));
            lab_title.setText("套餐名称："+order_title);
            lab_serviceid.setText("订单编号："+serviceid);
            lab_pay_money.setText("付款金额："+pay_money+"元");
            // Example: pay_money "100" and account_money "30.5" give real_pay "69.5".
            real_pay = get_real_pay(pay_money, account_money);
            lab_will_pay.setText("实际支付："+real_pay+"元");
        }else { //用户充值
            lab_serviceid.setText("充值帐户ID: "+userid+"");
            order_title="V陪诊用户充值";
            Intent intent=getIntent();
            pay_money=this.appState.trimStr(intent.getStringExtra("pay_money"));
            lab_pay_money.setText("充值金额: "+pay_money+"元");
            // For a recharge nothing is deducted. rec_id and account_money stay null, which does
            // no harm because the hospital row that would use them is hidden.
            real_pay = pay_money;
            //充值时暂不支持去医院支付
            lab_title.setVisibility(View.GONE);
            lab_will_pay.setVisibility(View.GONE);
            line_hospital.setVisibility(View.GONE);
        }
    }

    /**
     * Parses both amounts, subtracts the account balance and rounds to whole cents with
     * Math.round(i * 100) / 100.0. For "0.3" and "0.1" the raw difference 0.19999999999999998
     * becomes 20 cents, giving "0.2". Double.toString drops trailing zeros, so 69.50 becomes
     * "69.5". A null or non-numeric input returns "". A balance larger than the price gives a
     * negative string.
     */
    public String get_real_pay(String will_pay,String temp_account_money) {
        String s = "";
        try {//捕捉一下异常
            Double will_pay_d = Double.valueOf(will_pay).doubleValue();
            Double account_money_d = Double.valueOf(temp_account_money).doubleValue();
            Double i = will_pay_d - account_money_d;
            long cents = Math.round(i * 100);
            s = Double.toString(cents / 100.0);

        } catch (Exception e) {}
        return s;
    }

    /**
     * Only the positive button shows pd1 and starts pay_at_hospital, and the thread is stored in
     * myThread so pd1's cancel listener can interrupt it. With setCancelable(false), the back key
     * cannot dismiss this dialog without a choice.
     */
    private void  ask_will_pay(){
        new AlertDialog.Builder(pay_select.this)
                .setTitle("询问")
                .setMessage("真的要支付陪诊单吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        pd1.setMessage("正在支付陪诊单,请稍候......");
                        pd1.show();
                        myThread=new pay_at_hospital(rec_id, account_money, real_pay);
                        myThread.start();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).setCancelable(false).show();
    }

    //支付结果处理
    private Handler myHandler = new Handler() {
        // The Handler is created together with the activity on the main thread, so handleMessage
        // runs on the UI thread even when background threads post to it. Code 1 is hospital
        // success, 2 is hospital failure, and 3 carries the Alipay result string in msg.obj.
        @SuppressLint("HandlerLeak")
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1: //陪诊单支付成功
                    if (pd1!=null)
                    {
                        pd1.dismiss();
                    }
                    Toast.makeText(pay_select.this,"订单支付成功！", Toast.LENGTH_LONG).show();
                    // Hands off to pay_notice; this screen stays open until pay_notice returns.
                    call_notice();
                    break;
                case 2: //陪诊单支付错误
                    if (pd1!=null)
                    {
                        pd1.dismiss();
                    }
                    Toast.makeText(pay_select.this,"订单支付错误！", Toast.LENGTH_LONG).show();
                    break;
                case 3: //支付宝支付接口
                    if (pd1!=null)
                    {
                        pd1.dismiss();
                    }
                    // msg.obj must be the raw result String; any other type fails this cast.
                    PayResult payResult = new PayResult((String) msg.obj);
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(pay_select.this, "支付成功", Toast.LENGTH_SHORT).show();
                        // Unlike case 1, the screen is finished before call_notice, so closing
                        // does not wait for pay_notice's result code.
                        finish();
                        call_notice();
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        // "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(pay_select.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

                        } else {
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                            Toast.makeText(pay_select.this, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };


    //去医院支付
    public class pay_at_hospital extends Thread{
        /**
         * Copies the outer rec_id when the thread object is built; the constructor's temp_rec_id
         * argument is not stored.
         */
        private String t_recid=rec_id;
        private String t_acc_pay,t_hos_pay;

        public pay_at_hospital(String temp_rec_id,String account_pay,String hospital_pay){
            t_acc_pay=account_pay;
            t_hos_pay=hospital_pay;
        }

        @Override
        public void run(){
            try{
                GlobalVar appState=(GlobalVar)getApplicationContext();
                // Resetting BaseUrl from the host first keeps repeated payment attempts from
                // stacking query strings onto the URL.
                BaseUrl=appState.getHost();
                HttpGet httpRequest = null ;
                HttpClient httpclient = null ;
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("userid",userid));
                params.add(new BasicNameValuePair("type","pay_at_hospital"));
                params.add(new BasicNameValuePair("rec_id",t_recid));
                params.add(new BasicNameValuePair("account_pay",t_acc_pay));
                params.add(new BasicNameValuePair("pay_money",t_hos_pay));

                // para comes from GlobalVar.MD5_url over userid and the da time string, and both
                // values are sent.
                String da= GlobalVar.get_date_time();
                String para= GlobalVar.MD5_url(userid,da);
                params.add(new BasicNameValuePair("para",para));
                params.add(new BasicNameValuePair("da",da));

                // UTF-8 URL encoding keeps non-ASCII parameter values intact in the query string.
                String paramString = URLEncodedUtils.format(params, "utf-8");
                BaseUrl=BaseUrl+"account.php"+"?"+paramString;
                httpRequest = new HttpGet(BaseUrl);
                httpclient = new DefaultHttpClient();
                // Connecting may take up to 15 seconds and waiting for data up to 60 seconds
                // before execute throws, which the catch turns into message 2.
                httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
                httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
                HttpResponse httpResponse = httpclient.execute(httpRequest) ;

                StringBuilder builder = new StringBuilder();
                // Lines are joined without separators, so the body must form a single JSON object
                // once its line breaks are removed.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                for (String s = bufferedReader.readLine(); s != null; s = bufferedReader.readLine())
                {
                    builder.append(s);
                }
                Log.i("cat",">>>>>>" + builder.toString());

                JSONObject jsonobject=new JSONObject(builder.toString());
                String strTag=jsonobject.getString("Tag");
                // Only a Tag of "20010" counts as success. Any other Tag, and any exception such
                // as a network error, non-JSON body or missing Tag, posts message 2 instead.
                if (strTag.equals("20010"))
                {
                    myHandler.sendEmptyMessage(1);
                }else
                {
                    //返回标记错误
                    myHandler.sendEmptyMessage(2);
                }

            }catch(Exception e){
                //返回：网络错误，网络不给力
                myHandler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Plain holder that pairs an int type code with a JSONArray of data.
     */
    public class Return_Type{
        public int rec_type;
        public JSONArray rec_data;
    }

    /**
     * Builds the extras for pay_notice. Orders send order_title, serviceid, pay_money and
     * inputType "1"; any other inputType is sent as "2" along with the login userid. pay_money
     * here is the full amount, not real_pay.
     */
    private void call_notice(){
        Intent i=new Intent(pay_select.this, pay_notice.class);
        Bundle bundle=new Bundle();
        if (inputType.equals("1")){
            bundle.putString("order_title", order_title);
            bundle.putString("serviceid", serviceid);
            bundle.putString("pay_money", pay_money);
            bundle.putString("inputType", "1");
        }else {
            bundle.putString("userid", appState.getLoginUserId());
            bundle.putString("pay_money", pay_money);
            bundle.putString("inputType", "2");
        }
        // The pay_type codes run in the reverse order of pay_id: hospital 5, WeChat 3, Alipay 2,
        // bank 1. A pay_id outside 1 to 4 leaves pay_type unset.
        if (pay_id==1) bundle.putString("pay_type","5");     //去医院支付
        else if (pay_id==2) bundle.putString("pay_type","3");//微信支付
        else if (pay_id==3) bundle.putString("pay_type","2");//支付宝支付
        else if (pay_id==4) bundle.putString("pay_type","1");//银行卡支付
        i.putExtras(bundle);
        // Request code 1 is matched in onActivityResult.
        startActivityForResult(i, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Result code 1 from pay_notice closes this screen too; any other result code
                // leaves it open.
                if (resultCode==1) finish();
                break;
        }
    }
}
