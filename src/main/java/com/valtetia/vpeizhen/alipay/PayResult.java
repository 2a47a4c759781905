/*
 * Splits the raw answer on ';' and keeps the text between "={" and the closing "}" of each part. A
 * null answer or a missing part leaves the value at "".
 */
package com.valtetia.vpeizhen.alipay;

/** Reads the SDK's answer: resultStatus={..};result={..};memo={..}. */
public class PayResult {
	private String resultStatus = "";
	private String result = "";

	public PayResult(String raw) {
		if (raw == null) {
			return;
		}
		for (String part : raw.split(";")) {
			int open = part.indexOf("={");
			if (open < 0 || !part.endsWith("}")) {
				continue;
			}
			String value = part.substring(open + 2, part.length() - 1);
			// resultStatus must be tested first, because "resultStatus" also starts with "result".
			// The memo part matches neither test.
			if (part.startsWith("resultStatus")) {
				resultStatus = value;
			} else if (part.startsWith("result")) {
				result = value;
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
