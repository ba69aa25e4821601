// Stand-in for the application platform: runs the method when the panel component at the path is created.
package com.galvedor.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnUICreate
{
	String name();
}
