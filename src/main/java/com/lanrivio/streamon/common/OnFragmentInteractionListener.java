package com.lanrivio.streamon.common;

import android.content.Intent;

/**
 * Lets the host activity forward back presses and activity results to a fragment.
 */
public interface OnFragmentInteractionListener {
	/**
	 * Backpress event implement
	 *
	 * 뒤로가기 버튼 처리하기
	 */
	void backpressed();

	/**
	 * Activity Result 처리하기.
	 *
	 * Activity Result 를 Fragment 에서 직접 처리하도록 함
	 */
	void activityResult(int requestCode, int resultCode, Intent data);
}
