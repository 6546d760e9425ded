package com.valrolio.rtrivr2.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.valrolio.rtrivr2.activity.NetCreatedAccountActivity;

public abstract class BaseFragment extends Fragment {

	public NetCreatedAccountActivity activity;

	/**
	 * The host returned by getActivity() must be a NetCreatedAccountActivity. activity is set before
	 * createContentView runs, so subclasses may use it there.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		activity = (NetCreatedAccountActivity)getActivity();

		return this.createContentView();
	}

	//一个抽象方法，保证子类必须要实现该方法。
	public abstract View createContentView();
}
