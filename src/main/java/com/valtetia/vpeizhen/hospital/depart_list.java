/*
 * Department picker: sends the hos_id extra to hospital.php get_dep_list and names each row by
 * dep_name.
 */
package com.valtetia.vpeizhen.hospital;

import com.valtetia.vpeizhen.base.SelectList;

public class depart_list extends SelectList {
	public depart_list() {
		super("选择科室", "hospital.php", "get_dep_list", "dep_name", "hos_id");
	}
}
