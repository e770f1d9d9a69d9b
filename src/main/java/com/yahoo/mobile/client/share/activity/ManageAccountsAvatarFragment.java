/*
 * Shows one account's avatar in a fragment, and the host activity, as AvatarActionable, decides
 * whether a tap starts an avatar update or just selects the account. newInstance puts the image
 * URI and account name into the arguments. onCreateView reads them back, looks the account up by
 * name and loads the image after the first layout. During an update the host calls back through
 * IAvatarChangeListener: onUpdateAvatarStarted dims the image and runs the spinner, and
 * onUpdateAvatarDone or onUpdateAvatarCancelled undo that. onStart and onStop pause and resume an
 * update that is still running, and refreshAvatar reapplies the indicator, opacity and
 * accessibility text.
 */
package com.yahoo.mobile.client.share.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;

import com.yahoo.mobile.client.android.fuji.widget.OrbImageView;
import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.IAccount;
import com.yahoo.mobile.client.share.account.IAvatarChangeListener;
import com.yahoo.mobile.client.share.account.ImageLoader;
import com.yahoo.mobile.client.share.accountmanager.AccountUtils;
import com.yahoo.mobile.client.share.activity.ui.FujiProgressDrawable;
import com.yahoo.mobile.client.share.util.Util;

public class ManageAccountsAvatarFragment extends AccountBaseFragment implements
		View.OnClickListener, IAvatarChangeListener {

	/**
	 * Filled in onCreateView from getArguments(); read under the keys "avatar" and "account_name"
	 * that newInstance writes.
	 */
	private Bundle mArgs;
	protected OrbImageView mImageView;
	private ImageView mChangeAvatarIndicator;
	protected FujiProgressDrawable mFujiDrawable;
	private ImageView mFujiSpinnerImageView;
	/**
	 * Set in onAttach from the host activity; onClick and shouldAllowAvatarUpdate dereference it
	 * without a check.
	 */
	private AvatarActionable mCallback;
	private IAccount mIAccount;
	private AccessibilityManager mAccessibilityManager;

	public interface AvatarActionable {

		void onItemSelected(String accountName);

		void onUpdateAvatar(IAvatarChangeListener listener);

		boolean isEditEnabled();

		boolean isCurrentAccount(String userName);
	}

	/**
	 * Only the image URI and account name are stored; the IAccount itself is looked up again by
	 * name in onCreateView.
	 */
	public static ManageAccountsAvatarFragment newInstance(IAccount iAccount) {
		Bundle bundle = new Bundle();
		bundle.putString("avatar", iAccount.getImageUri());
		bundle.putString("account_name", iAccount.getAccountName());
		ManageAccountsAvatarFragment fragment = new ManageAccountsAvatarFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Looked up before the cast so it is set even though a host of the wrong type makes
		// onAttach throw.
		mAccessibilityManager = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
		try {
			mCallback = (AvatarActionable) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message naming the host activity so the missing interface is easy to
			// spot.
			throw new ClassCastException(activity.toString()
					+ " must implement AvatarActionable");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(
				R.layout.manage_accounts_avatar_fragment, container, false);
		mArgs = getArguments();

		mImageView = (OrbImageView) rootView
				.findViewById(R.id.account_img_avatar);
		mImageView.setOnClickListener(this);
		// Later methods use mIAccount without a null check, so the stored account name must
		// resolve to an account.
		mIAccount = AccountManager
				.getInstance(getActivity().getApplicationContext())
				.getAccountSynchronized(mArgs.getString("account_name"));

		mChangeAvatarIndicator = (ImageView) rootView
				.findViewById(R.id.account_change_avatar_indicator);
		// Posted so it runs after layout, when the root view has real sizes; for example height
		// 200 and width 120 give a bottom padding of (200 - 120) / 2 = 40.
		rootView.post(new Runnable() {
			@Override
			public void run() {
				int height = rootView.getHeight();
				int width = rootView.getWidth();

				if (height > width) {
					// Lift the indicator by half of the extra height when the
					// view is taller than it is wide.
					mChangeAvatarIndicator.setPadding(0, 0, 0,
							(height - width) / 2);
				}
			}
		});
		// Must run after mCallback, mIAccount and mChangeAvatarIndicator are set, since
		// shouldAllowAvatarUpdate and the visibility change use all three.
		updateChangeAvatarIndicatorVisibility();

		mFujiSpinnerImageView = (ImageView) rootView
				.findViewById(R.id.account_change_avatar_spinner);
		mFujiDrawable = new FujiProgressDrawable(getActivity());
		mFujiSpinnerImageView.setImageDrawable(mFujiDrawable);

		ViewTreeObserver viewTreeObserver = mImageView.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first so the image is loaded once, on the first
				// layout pass, not on every later one; an empty avatar URI keeps the layout's
				// default image.
				mImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				String avatar = mArgs.getString("avatar");
				if (!Util.isEmpty(avatar)) {
					AccountManager accountManager = (AccountManager) AccountManager.getInstance(getContext());
					ImageLoader imageLoader = accountManager.getImageLoader();
					imageLoader.loadImageIntoView(avatar, mImageView);
				}
			}
		});

		// Make the root view focusable in touch mode when accessibility is enabled.
		if (mAccessibilityManager.isEnabled()) {
			rootView.setFocusableInTouchMode(true);
		}

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		updateContentDesc();
		// updateAttributes sets opacity to 0.5 or 1 first, and the spinner branch below can then
		// override it with 0.3.
		updateAttributes();

		// Resume the spinner if it is still shown.
		if (mFujiSpinnerImageView.getVisibility() == View.VISIBLE
				&& mFujiDrawable != null) {
			mFujiDrawable.start();
			mImageView.setAlpha(0.3f);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stops the animation and resets opacity every time, even with no update running; onStart
		// restores both if the spinner is still visible.
		if (mFujiDrawable != null) {
			mFujiDrawable.stop();
			mImageView.setAlpha(1f);
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.account_img_avatar && getActivity() != null) {
			// On the editable current account a tap asks the host to change the avatar, passing
			// this fragment as the listener for progress; on any other account it only selects
			// that account by name.
			if (shouldAllowAvatarUpdate()) {
				mCallback.onUpdateAvatar(this);
			} else {
				mCallback.onItemSelected(mArgs.getString("account_name"));
			}
		}
	}

	private boolean shouldAllowAvatarUpdate(){
		// All three must hold: the account is the host's current one, it is logged in, and the
		// host allows editing.
		return mCallback.isCurrentAccount(mIAccount.getUserName()) && mIAccount.isLoggedIn() && mCallback.isEditEnabled();
	}

	private void updateAttributes() {
		// Logged-out accounts are shown at half opacity.
		if (!mIAccount.isLoggedIn()) {
			mImageView.setAlpha(0.5f);
		} else {
			mImageView.setAlpha(1f);
		}
	}

	public void updateContentDesc() {
		// Builds a comma-joined description, the display name followed by the logged-in or
		// logged-out string, with the unfocused string added when this is not the host's current
		// account.
		String displayName = AccountUtils.getDisplayName(mIAccount);

		if (!mIAccount.isLoggedIn()) {
			displayName += ","
					+ mAppContext
					.getString(R.string.account_content_desc_logged_out);
		} else {
			displayName += ","
					+ mAppContext
					.getString(R.string.account_content_desc_logged_in);
		}

		if (!mCallback.isCurrentAccount(mIAccount.getUserName())) {
			displayName += ","
					+ mAppContext
					.getString(R.string.account_content_desc_avatar_unfocused);
		}
		/**
		 * Override the content description for the Account Info activity to
		 * identify the avatar element as "Account avatar" element, rather than
		 * read out the user name, logged in status, etc.
		 */
		if (getActivity() instanceof AccountInfoActivity) {
			// This generic label replaces the whole description built above.
			mImageView.setContentDescription(getString(R.string.account_img_avatar));
		} else {
			mImageView.setContentDescription(displayName);
		}
	}

	public void updateChangeAvatarIndicatorVisibility() {
		if (shouldAllowAvatarUpdate()) {
			mChangeAvatarIndicator.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the indicator's space in the layout, where GONE would let it
			// collapse.
			mChangeAvatarIndicator.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onUpdateAvatarDone(Bitmap bitmap) {
		// A null bitmap or a finishing or missing activity takes the cancelled path, so the
		// spinner still stops.
		if (bitmap != null && getActivity() != null
				&& !getActivity().isFinishing()) {
			((AccountManager) com.yahoo.mobile.client.share.account.AccountManager
					.getInstance(getContext())).getCallbackManager().notify(0);

			// The callback manager is notified before the new bitmap is shown; the steps after it
			// undo what onUpdateAvatarStarted set.
			mImageView.setImageBitmap(bitmap);
			mFujiDrawable.stop();
			mImageView.setAlpha(1f);
			mFujiSpinnerImageView.setVisibility(View.GONE);
			updateChangeAvatarIndicatorVisibility();
		} else {
			onUpdateAvatarCancelled();
		}
	}

	@Override
	public void onUpdateAvatarCancelled() {
		mFujiDrawable.stop();
		mFujiSpinnerImageView.setVisibility(View.GONE);
		mImageView.setAlpha(1f);
		updateChangeAvatarIndicatorVisibility();
	}

	@Override
	public void onUpdateAvatarStarted() {
		mImageView.setAlpha(0.3f);
		// The indicator stays hidden during the update; both the done and cancelled paths restore
		// it through updateChangeAvatarIndicatorVisibility.
		mChangeAvatarIndicator.setVisibility(View.INVISIBLE);
		mFujiSpinnerImageView.setVisibility(View.VISIBLE);
		mFujiDrawable.start();
	}

	/**
	 * Reapplies every state that depends on the account or the host, for use after either one
	 * changes.
	 */
	public void refreshAvatar() {
		updateChangeAvatarIndicatorVisibility();
		updateAttributes();
		updateContentDesc();
	}

}
