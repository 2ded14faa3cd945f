package com.cyderex.rtx;

/**
 * Keys of values in the runtime's contexts.
 */
public interface RTXConstants {

	/** Page context flag: the form bean is refreshed without reloading the unit data. */
	String LAZY_REFRESH_FORM = "com.cyderex.rtx.LAZY_REFRESH_FORM";

	/** A parameter value meaning "leave the field as it is". */
	String IGNORE_PARAM_VALUE = "com.cyderex.rtx.IGNORE_PARAM_VALUE";

	/** The transport links followed by the last operation chain. */
	String OPERATION_CHAIN_TRANSPORT_LINKS = "com.cyderex.rtx.OPERATION_CHAIN_TRANSPORT_LINKS";

	/** The SOAP envelope of the request in the operation context. */
	String INPUT_SOAP_ENV_KEY = "com.cyderex.rtx.INPUT_SOAP_ENV";

	/** The SOAP envelope of the response in the operation context. */
	String OUTPUT_SOAP_ENV_KEY = "com.cyderex.rtx.OUTPUT_SOAP_ENV";
}
