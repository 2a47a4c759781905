/*
 * Holds a 陪护 order as plain String fields, each with a setter. It is Serializable, so it can be
 * passed as an intent extra. cityId, state and pay_type have setters but no getters in this class.
 */
package com.valtetia.vpeizhen.bean;

import java.io.Serializable;

/** A 陪护 order as the detail screen loads it and hands it to the booking form to edit. */
public class PeihuOrder implements Serializable {
	/**
	 * A fixed UID lets a serialized copy be read back as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Every field is a String and stays null until its setter runs.
	 */
	private String cityName, orderId, orderTitle, name, phoneNO, address, starttime, postTime, price, days, ifSelfCare, detail, cityId, state, pay_type;

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getCityName() {
		return cityName;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderTitle(String orderTitle) {
		this.orderTitle = orderTitle;
	}

	public String getOrderTitle() {
		return orderTitle;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPhoneNO(String phoneNO) {
		this.phoneNO = phoneNO;
	}

	public String getPhoneNO() {
		return phoneNO;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	public String getStarttime() {
		return starttime;
	}

	public void setPostTime(String postTime) {
		this.postTime = postTime;
	}

	public String getPostTime() {
		return postTime;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}

	public void setDays(String days) {
		this.days = days;
	}

	public String getDays() {
		return days;
	}

	public void setIfSelfCare(String ifSelfCare) {
		this.ifSelfCare = ifSelfCare;
	}

	public String getIfSelfCare() {
		return ifSelfCare;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getDetail() {
		return detail;
	}

	/**
	 * cityId, state and pay_type have no getters here, so outside code can only read them through
	 * serialization.
	 */
	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setPay_type(String pay_type) {
		this.pay_type = pay_type;
	}
}
