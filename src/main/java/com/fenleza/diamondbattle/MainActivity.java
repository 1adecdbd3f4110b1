/*
 * Activity subclass of CoreActivity that only adds a static loader_dialog field and passes
 * onCreate straight to the parent.
 */
package com.fenleza.diamondbattle;

import android.app.Dialog;
import android.os.Bundle;

import games.core.CoreActivity;

public class MainActivity extends CoreActivity
{
	public static Dialog loader_dialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
}
