package com.dalmeria.inevent;

import android.os.Bundle;

import com.dalmeria.inevent.fragment.SignInManuallyFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * SignInManuallyActivity shows a {@link com.dalmeria.inevent.fragment.SignInManuallyFragment}, which
 * signs in and opens the event list itself.
 */
public class SignInManuallyActivity extends ToolbarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_with_fragment);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new SignInManuallyFragment()).commit();
		}
	}
}
