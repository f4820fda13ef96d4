/*
 * Prints the model path built for database id 00-00-03-10 and file rat.pmml.
 */
package com.pribedex.ivsm.engine.scalar;

import com.pribedex.ivsm.engine.ModelUtils;

public class TST {
	public static void main(String[] args) {
	    System.out.println( ModelUtils.UIF_MODELS_STORAGE_BASE_DIR+"tdbs_"+ModelUtils.getDBNumber("00-00-03-10")+"/rat.pmml");
    }
}
