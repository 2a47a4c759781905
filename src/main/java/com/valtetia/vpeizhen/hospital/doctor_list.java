/*
 * Doctor picker: sends the hos_id and dep_id extras to hospital.php get_doctor_list and names each
 * row by doctor_name.
 */
package com.valtetia.vpeizhen.hospital;

import com.valtetia.vpeizhen.base.SelectList;

public class doctor_list extends SelectList {
	public doctor_list() {
		super("选择医生", "hospital.php", "get_doctor_list", "doctor_name", "hos_id", "dep_id");
	}
}
