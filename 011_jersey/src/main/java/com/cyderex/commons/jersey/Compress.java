package com.cyderex.commons.jersey;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.ws.rs.NameBinding;

/**
 * The Interface Compress is a name-binding annotation used to associate
 * resource methods with the interceptors bound to it.
 */
@NameBinding
@Retention(RetentionPolicy.RUNTIME)
public @interface Compress{

}
