/*
 * Runs a BankID login. The login button sends the entered number to create an order, opens the
 * BankID app with that order's auto-start token and stores the order in preferences. Each start of
 * the activity checks the stored order and repeats every 15 seconds until it completes, which
 * hands the returned credentials to doLogin, or fails, which shows an error. onStop cancels queued
 * checks and bumps a generation counter so that late responses cannot reschedule polling.
 */
package com.veldevan.aftermarket.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.text.format.DateUtils
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.Toast
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.utils.PrefUtil
import com.veldevan.aftermarket.utils.ToastUtil
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceError
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.BankIdOrder

class BankIdLoginActivity : LoginActivity() {
	private val handler = Handler()
	/**
	 * A poll callback compares the value it captured against this one, so a response from before a
	 * stop cannot schedule another poll.
	 */
	private var pollGeneration = 0

	private val checkStatusRunnable = object : Runnable {
		override fun run() {
			// Captured before the request. For example, if it captures 0 and onStop then raises
			// pollGeneration to 1, the late response sees 1 != 0 and stops polling.
			val generation = pollGeneration
			// With no stored order, nothing is requested and no further poll is scheduled.
			PrefUtil.getBankIdOrder()?.let { order ->
				showProgress(true)
				PortalApiClient.getInstance().checkBankIdOrder(order.number, ServiceCallback<ServiceResponse<BankIdOrder>> { response ->
					if (response.isSuccessful) {
						val resultOrder = response.result
						PrefUtil.setBankIdOrder(resultOrder)
						if (resultOrder == null) {
							showProgress(false)
							Toast.makeText(this@BankIdLoginActivity, R.string.bank_id_order_null, Toast.LENGTH_LONG).show()
							return@ServiceCallback
						}
						when (resultOrder.status) {
							"Completed" -> {
								// Cleared before the credential checks, so a missing name or
								// password does not leave a completed order to be polled on the
								// next start.
								PrefUtil.setBankIdOrder(null)
								val userName = resultOrder.userName
								val password = resultOrder.password
								if (userName.isNullOrEmpty()) {
									showProgress(false)
									Toast.makeText(this@BankIdLoginActivity, R.string.bank_id_order_no_user, Toast.LENGTH_LONG).show()
									return@ServiceCallback
								}
								if (password.isNullOrEmpty()) {
									showProgress(false)
									Toast.makeText(this@BankIdLoginActivity, R.string.bank_id_order_no_pw, Toast.LENGTH_LONG).show()
									return@ServiceCallback
								}
								doLogin(userName, password)
							}
							"Failed" -> {
								PrefUtil.setBankIdOrder(null)
								showProgress(false)

								val errorCode = resultOrder.errorCode

								// The error code is the name of a string resource
								var resId: Int = resultOrder.errorCode?.let {
									resources.getIdentifier(errorCode, "string", packageName)
								} ?: R.string.bank_id_error_unknown

								if (resId == 0) {
									resId = R.string.bank_id_error_unknown
								}
								Toast.makeText(this@BankIdLoginActivity, resId, Toast.LENGTH_LONG).show()
							}
							else -> {
								// Any other status is still pending. The check repeats after
								// CHECK_TIMEOUT only if the activity has not stopped since this
								// poll began.
								if (generation == pollGeneration)
									checkStatusDelayed()
							}
						}
					} else {
						showProgress(false)
						Toast.makeText(this@BankIdLoginActivity, R.string.error, Toast.LENGTH_LONG).show()
					}
				})
			}
		}
	}

	override fun initViews() {
		val saveSSNSwitch = findViewById<Switch>(R.id.saveSSNSwitch)
		saveSSNSwitch.isChecked = PrefUtil.getSaveBankIdSSN()

		if (saveSSNSwitch.isChecked && PrefUtil.getLastBankIdSSN() != null)
			findViewById<EditText>(R.id.userNumber).setText(PrefUtil.getLastBankIdSSN())

		setListeners()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		// Cancelling out of the BankID app abandons the order, so the next onStart does not poll
		// it.
		if (requestCode == LAUNCH_BANK_ID_APP_REQUEST && resultCode == Activity.RESULT_CANCELED) {
			PrefUtil.setBankIdOrder(null)
			showProgress(false)
		}
	}

	override fun onStart() {
		super.onStart()
		// Checks any stored order immediately whenever the activity starts, before the delayed
		// cycle takes over.
		handler.post(checkStatusRunnable)
	}

	override fun onStop() {
		handler.removeCallbacks(checkStatusRunnable)
		pollGeneration++
		super.onStop()
	}

	override fun getLayoutId(): Int = R.layout.activity_bank_id_login

	private fun setListeners() {
		val saveSSNSwitch = findViewById<Switch>(R.id.saveSSNSwitch)
		saveSSNSwitch.setOnCheckedChangeListener { _, isChecked -> PrefUtil.setSaveBankIdSSN(isChecked) }

		findViewById<Button>(R.id.loginButton).setOnClickListener {
			if (saveSSNSwitch.isChecked)
				PrefUtil.setLastBankIdSSN(findViewById<EditText>(R.id.userNumber).text.toString())

			findViewById<EditText>(R.id.userNumber).text?.let { number ->
				if (number.isNotEmpty()) {
					showProgress(true)
					PortalApiClient.getInstance().createBankIdOrder(number.toString(), ServiceCallback<ServiceResponse<BankIdOrder>> serviceCallback@ { response ->
						showProgress(false)
						if (response.isSuccessful) {
							val order = response.result ?: return@serviceCallback Toast.makeText(this@BankIdLoginActivity, R.string.bank_id_order_null, Toast.LENGTH_LONG).show()

							// An order without an auto-start token is neither stored nor
							// cancelled.
							val autoStartToken = order.autoStartToken ?: return@serviceCallback
							// The order is stored for polling only if the BankID app opened.
							// Otherwise it is cancelled on the server and the result is ignored.
							if (launchBankIdApp(autoStartToken))
								PrefUtil.setBankIdOrder(order)
							else
								PortalApiClient.getInstance().cancelBankIdOrder(order.number, ServiceCallback<ServiceResponse<BankIdOrder>> { _ -> })
						} else
						{
							// NOT_FOUND gets a dedicated message for an unknown personal code.
							// Other errors map through ServiceError.
							ToastUtil.show(this, if (response.errorCode == ServiceError.NOT_FOUND) R.string.personal_code_not_found else ServiceError.getErrorMessage(response.errorCode), 5)
						}
					})
				} else {
					Toast.makeText(this, R.string.bank_id_enter_number, Toast.LENGTH_LONG).show()
				}
			}
		}
	}

	private fun checkStatusDelayed() {
		handler.postDelayed(checkStatusRunnable, CHECK_TIMEOUT)
	}

	private fun launchBankIdApp(autoStartToken: String): Boolean {
		try {
			Intent(Intent.ACTION_VIEW).apply {
				`package` = "com.bankid.bus"
				data = Uri.parse("bankid:///?autostarttoken=$autoStartToken&redirect=null")
			}.also { startActivityForResult(it, LAUNCH_BANK_ID_APP_REQUEST) }

			return true
		} catch (e: ActivityNotFoundException) {
			Toast.makeText(this, R.string.bank_id_app_not_found, Toast.LENGTH_LONG).show()
			e.printStackTrace()
		}
		return false
	}

	override fun goToApp() {
		super.goToApp()
		// After a successful login, the entered number is kept only when saving is on. Otherwise
		// it is cleared.
		PrefUtil.setLastBankIdSSN(if (PrefUtil.getSaveBankIdSSN()) findViewById<EditText>(R.id.userNumber).text.toString() else null)
	}

	companion object {
		private const val LAUNCH_BANK_ID_APP_REQUEST = 101
		private const val CHECK_TIMEOUT = 15 * DateUtils.SECOND_IN_MILLIS
	}
}
