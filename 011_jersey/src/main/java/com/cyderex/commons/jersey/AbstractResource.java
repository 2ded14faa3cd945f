/*
 * Parses a multipart form field's JSON text into a typed List for subclasses. A shared Jackson
 * mapper reads the text, and a Guava cache keeps one List collection type per element class, so
 * each type is built once and reused.
 */
package com.cyderex.commons.jersey;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.CollectionType;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;

public abstract class AbstractResource {

	private final ObjectMapper objectMapper =new ObjectMapper();

	/**
	 * Has no size limit or expiry, so it holds one entry for each distinct element class
	 * requested.
	 */
	private final LoadingCache<Class<?>, CollectionType> listTypes = CacheBuilder.newBuilder().build(new CacheLoader<Class<?>, CollectionType>() {

		@Override
		public CollectionType load(Class<?> input) throws Exception {
			return objectMapper.getTypeFactory().constructCollectionType(List.class, input);
		}
	});
	
	
	protected final <T> List<T> toList(final FormDataBodyPart part, Class<T> instanceType) throws JsonMappingException, JsonParseException, IOException {
		// For example, with Integer.class and field text "[1,2]", this returns a list of 1 and 2.
		return objectMapper.readValue(part.getValueAs(String.class), listTypes.getUnchecked(instanceType));
	}

}
