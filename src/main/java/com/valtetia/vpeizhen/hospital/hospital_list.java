/*
 * Hospital picker: sends the city_id extra to hospital.php get_hos_list and names each row by
 * hos_name.
 */
package com.valtetia.vpeizhen.hospital;

import com.valtetia.vpeizhen.base.SelectList;

public class hospital_list extends SelectList {
	public hospital_list() {
		super("选择医院", "hospital.php", "get_hos_list", "hos_name", "city_id");
	}
}
