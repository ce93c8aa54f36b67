/*
 * Shows the profile picture screen. It inflates the layout, binds the image view and the add-photo
 * button, and hands photo choosing and result handling to a ProfilePhotoEditor that is built on
 * first use. onCreateView must bind the views before the editor is first built, because the editor
 * receives the bound image view. Activity results are forwarded to the editor, and a successful
 * upload resets the analytics tracker.
 */
package com.ba.mobile.android.primo.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.profile.ProfilePhotoEditor;
import com.primo.mobile.android.app.R;

public class EditPictureFragment extends BaseFragment implements ProfilePhotoEditor.PhotoCallback
{
	private ImageView pictureView;
	private ProfilePhotoEditor picturePresenter;

	public static EditPictureFragment newInstance()
	{
		EditPictureFragment fragment = new EditPictureFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_edit_picture_primo, container, false);
		bindViews(view);

		// This runs after bindViews, so the editor created here gets a non-null pictureView. It
		// also sets picturePresenter before the button can be tapped, which the click handler
		// relies on because it reads the field directly.
		getPicturePresenter().refreshAvatar();

		setActionBarTitle(getString(R.string.title_picture));

		return view;
	}

	protected void bindViews(View view)
	{
		pictureView = (ImageView) view.findViewById(R.id.imageView_picture);
		Button addBtn = (Button) view.findViewById(R.id.button_add_photo);
		addBtn.setTypeface(mediumTypeface);

		addBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				picturePresenter.showPhotoChooser();

			}
		});
	}

	private ProfilePhotoEditor getPicturePresenter()
	{
		if (picturePresenter == null)
		{
			picturePresenter = new ProfilePhotoEditor(getActivity(), this, pictureView, this);
		}
		return picturePresenter;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results that arrive while the fragment is detached are not forwarded to the editor, but
		// the superclass still receives every result.
		if (isAdded())
			getPicturePresenter().onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onUploaded()
	{
		AnalyticsTracker.getInstance().onReset();
	}

	@Override
	public void onUploadFailed()
	{
	}
}
