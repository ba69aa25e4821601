// Stand-in for the application platform: marks a string as a VS reference (no effect at run time).
package com.galvedor.api.vs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface VSRef
{
}
