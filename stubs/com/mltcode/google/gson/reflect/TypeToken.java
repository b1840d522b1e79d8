// Stand-in for a repackaged Gson's TypeToken: subclassed anonymously to capture a generic type.
package com.mltcode.google.gson.reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeToken<T> {
	private final Type mType;

	protected TypeToken() {
		Type superclass = getClass().getGenericSuperclass();
		if (!(superclass instanceof ParameterizedType)) {
			throw new IllegalStateException("TypeToken must be created with a type argument: new TypeToken<...>(){}");
		}
		mType = ((ParameterizedType) superclass).getActualTypeArguments()[0];
	}

	public final Type getType() {
		return mType;
	}
}
