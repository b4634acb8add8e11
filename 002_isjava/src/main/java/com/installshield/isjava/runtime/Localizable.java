/*
 * Lets a component replace its text using a context's resources.
 */
package com.installshield.isjava.runtime;

import com.installshield.isjava.Context;

	public interface Localizable
	{
		public void localize(Context context);
	}
