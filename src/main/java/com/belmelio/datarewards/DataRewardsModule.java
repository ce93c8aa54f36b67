/*
 * Starts the rewards SDK and keeps its state in static fields shared by every caller.
 * init(Application, boolean) must run first, because the full init(...) refuses to start while
 * sApplication is null. The full init then runs a chain of RxJava Singles in order on the io
 * scheduler: backend alive check, advertising id, subscription, configuration fetch and update
 * check. Results arrive on the main thread, where the subscriber sets the AtomicBoolean flags and
 * calls the Callback. Fetched configuration is written to Preferences and read back by the
 * getters. logout() resets the same flags, or waits until a running init ends by setting
 * sLogoutAfterInitialization.
 */
package com.belmelio.datarewards;

import android.app.Application;
import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ba.mobile.android.primo.api.ServerHost;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.belmelio.datarewards.firebase.FirebaseTopic;
import com.belmelio.datarewards.model.Configuration;
import com.belmelio.datarewards.model.Status;
import com.belmelio.sdk.core.IRestCallback;
import com.belmelio.sdk.core.IUpdateCallback;
import com.belmelio.sdk.core.SdkCore;
import com.belmelio.sdk.core.SubscriptionClient.SubscribeListener;
import com.belmelio.sdk.core.device.DeviceInfo;
import com.belmelio.sdk.core.util.AppVersion;
import com.belmelio.sdk.core.util.EmptyResult;
import com.belmelio.sdk.core.util.Logger;
import com.belmelio.sdk.core.util.Preferences;
import com.belmelio.sdk.core.util.ValueUtils;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import me.kiip.sdk.Kiip;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import simplifii.framework.utility.SessionPreferences;

import com.primo.mobile.android.app.R;

public class DataRewardsModule {

	/**
	 * Carries the numeric code from a server status reply; the init chain's onError passes that
	 * code to SdkEventMessage, while every other error is sent with code 0.
	 */
	@SuppressWarnings("WeakerAccess")
	public static class DataRewardsException extends Exception {

		private final int code;

		DataRewardsException(int code, String message) {
			super(message);
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	private static Application sApplication;

	private static String sAppUuid;

	private static String sUserName;
	private static String sUserSecret;
	private static String sMdn;
	private static String sSimCardId;

	/**
	 * Set true only when an init chain completes without a pending logout; cleared by logout and
	 * initAfterOTP.
	 */
	private static AtomicBoolean sInitialized = new AtomicBoolean(false);

	/**
	 * Acts as a lock: true while an init chain or a logout is running, so a second init or a
	 * logout arriving meanwhile can detect it through getAndSet.
	 */
	private static AtomicBoolean sProcessing = new AtomicBoolean(false);
	/**
	 * Set by logout when it finds sProcessing already true; the init subscriber checks it when the
	 * chain ends and then runs the real logout.
	 */
	private static AtomicBoolean sLogoutAfterInitialization = new AtomicBoolean(false);

	private static AtomicBoolean sKiipInitialized = new AtomicBoolean(false);
	/**
	 * Starts true and logout sets it false; the AtomicBoolean itself is handed out by
	 * getKiipCheckin, so callers can read and change the same flag.
	 */
	private static AtomicBoolean sKiipCheckin = new AtomicBoolean(true);

	/**
	 * True only after a configuration reply had every expected field; a partial reply leaves it
	 * false, so config() fetches again on the next init.
	 */
	private static AtomicBoolean sConfigRetrieved = new AtomicBoolean(false);

	private static boolean sDebugBuild;
	private static boolean sAppUpdate;
	private static boolean sAllowRecharge = true;

	/**
	 * Preference keys for values taken from the configuration and subscription replies;
	 * processConfig and processSubscribe write them and the getters below read them.
	 */
	private static final String FYBER_APP_ID = "mgen_fyber_appId";
	private static final String FYBER_SECURITY_TOKEN = "mgen_fyber_token";
	private static final String POLLFISH_API_KEY = "mgen_pollfish_api_key";
	private static final String PRICE_PER_MB = "mgen_price_per_mb";
	private static final String CONSUMER_SHARE = "mgen_consumer_share";
	private static final String CURRENCY = "mgen_current_currency";
	private static final String SUPERSONIC_APP_KEY = "mgen_supersonic_appKey";
	private static final String SUPERSONIC_VIDEO_PLACEMENT_ID = "mgen_supersonic_video_placementId";
	private static final String SUPERSONIC_OFFERWALL_PLACEMENT_ID = "mgen_supersonic_offerwall_placementId";
	private static final String KIIP_APP_KEY = "mgen_kiip_app_key";
	private static final String KIIP_APP_SECRET = "mgen_kiip_app_secret";
	private static final String HAS_CONFIG = "mgen_has_config";

	private static final String GENDER = "mgen_user_gender";
	private static final String DATE_OF_BIRTH = "mgen_date_of_birthday";

	public static boolean allowRecharge() {
		return sAllowRecharge;
	}

	/**
	 * Blocks on Ion's get(), which is why this step runs on the io scheduler. The reply counts as
	 * alive only when its "status" field is "true" in any letter case; a missing field defaults to
	 * "false", so a null reply or an empty object fails the chain with the no-data message.
	 */
	private static void alive(Context context, SingleEmitter<Object> emitter) {
		boolean debugBuild = debugBuild();
		String url;
		if (debugBuild) {
			url = "http://staging-api.rewards.example";
		} else {
			url = "https://api.rewards.example";
		}

		if (Logger.isEnabled()) {
			Logger.info("rewardsdk", "HTTP POST to: " + url);
		}

		try {
			Response<JsonObject> response = Ion.with(context)
					.load(ServerHost.rewrite(url))
					.setLogging("rewardsdk", Logger.isEnabled() ? 3 : 6).asJsonObject().withResponse().get();
			if (response != null && response.getResult() != null) {
				if ("true".equalsIgnoreCase(ValueUtils.getString(response.getResult(), "status", "false"))) {
					Logger.info("rewardsdk", "Data rewards backend is alive");
					emitter.onSuccess(EmptyResult.INSTANCE);
				} else {
					String message = context.getString(R.string.error_msg_no_data);
					emitter.onError(new Exception(message));
				}
			} else {
				String message = context.getString(R.string.error_msg_no_data);
				emitter.onError(new Exception(message));
			}
		} catch (InterruptedException | ExecutionException e) {
			emitter.onError(e);
		}
	}

	/**
	 * Logs and returns false for null, without throwing; init(Application, boolean) ignores the
	 * result, while the full init uses it to return null instead of starting.
	 */
	private static boolean checkParameter(Object value, String name) {
		boolean valid = true;

		if (value == null) {
			valid = false;
			Logger.warn("rewardsdk", name + " can't be null");
		}

		return valid;
	}

	/**
	 * Succeeds at once when a complete configuration is already held, so no new fetch is made.
	 * emitter may be null when called outside the init chain; then a fetch error goes to Notifier
	 * instead of the emitter.
	 */
	public static void config(final Context context, final SingleEmitter<Object> emitter) {
		if (sConfigRetrieved.get()) {
			if (emitter != null) {
				emitter.onSuccess(EmptyResult.INSTANCE);
			}
		} else {
			try {
				SdkCore.instance().fetchConfig(getAppUuid(), new IRestCallback.RestCallbackStub() {
					@Override
					public void onRestResult(String result) {
						Logger.info("rewardsdk", "configuration retrieved: " + result);
						processConfig(context, result, emitter);
					}

					@Override
					public void onRestError(String error) {
						Logger.error("rewardsdk", "error retrieving configuration: " + error);

						if (emitter != null) {
							emitter.onError(new Exception(error));
						} else {
							Notifier.showError(error);
						}
					}
				});
			} catch (RemoteException e) {
				Logger.error("rewardsdk", "Can't load config: " + e.getMessage());
				emitter.onError(e);
			}
		}
	}

	public static boolean debugBuild() {
		return sDebugBuild;
	}

	public static boolean doAppUpdate() {
		return sAppUpdate;
	}

	public static String getAppUuid() {
		return sAppUuid;
	}

	/**
	 * The 0.7 and 0.02 defaults match the values processConfig stores when the reply lacks these
	 * fields.
	 */
	public static float getConsumerShare() {
		return Preferences.getFloat(CONSUMER_SHARE, 0.7f);
	}

	public static String getCurrency() {
		return Preferences.getString(CURRENCY, "");
	}

	public static String getDOB() { return Preferences.getString(DATE_OF_BIRTH, ""); }

	public static String getFyberAppId() {
		return Preferences.getString(FYBER_APP_ID, "");
	}

	public static String getFyberSecurityToken() {
		return Preferences.getString(FYBER_SECURITY_TOKEN, "");
	}

	public static String getGender() { return Preferences.getString(GENDER, "");}

	public static AtomicBoolean getKiipCheckin() {
		return sKiipCheckin;
	}

	public static String getPollfishApiKey() {
		return Preferences.getString(POLLFISH_API_KEY, "");
	}

	public static float getPricePerMB() {
		return Preferences.getFloat(PRICE_PER_MB, 0.02f);
	}

	public static String getSupersonicAppKey() {
		return Preferences.getString(SUPERSONIC_APP_KEY, "");
	}

	public static String getSupersonicPlacementOfferwallId() {
		return Preferences.getString(SUPERSONIC_OFFERWALL_PLACEMENT_ID, "");
	}

	public static String getSupersonicPlacementVideoId() {
		return Preferences.getString(SUPERSONIC_VIDEO_PLACEMENT_ID, "");
	}

	public static boolean hasConfig() {
		return sConfigRetrieved.get();
	}

	/**
	 * Public entry point; it always runs non-silent, so a duplicate call while one is running logs
	 * an error.
	 */
	public static DataRewards init(String appUuid, String userName, String userSecret, String mdn, String simCardId, boolean allowRecharge, boolean appUpdate, Callback callback) {
		return init(appUuid, userName, userSecret, mdn, simCardId, allowRecharge, appUpdate, callback, false);
	}

	/**
	 * Returns null when appUuid is null or init(Application, boolean) has not run. Otherwise it
	 * returns a new DataRewardsImpl at once, while the network work keeps running in the
	 * background and reports through callback.
	 */
	private static DataRewards init(final String appUuid, final String userName, final String userSecret, final String mdn, final String simCardId, boolean allowRecharge, boolean appUpdate, final Callback callback, boolean silent) {
		DataRewards result = null;

		if (checkParameter(appUuid, "appUuid") && checkParameter(sApplication, "application")) {
			// getAndSet claims the processing flag atomically; if it was already set, another init
			// or a logout is running, so no second chain is started.
			if (sProcessing.getAndSet(true)) {
				if (!silent) {
					Logger.error("rewardsdk", "Please don't call DataRewardsModule.build() more than once.");
				}
				result = new DataRewardsImpl();
			} else if (sInitialized.get()) {
				sProcessing.set(false);
				SdkEventMessage.reset();
				result = new DataRewardsImpl();
			} else {
				// Values are kept in static fields so that init(boolean) and initAfterOTP can
				// later repeat the same init without the caller passing them again.
				sAppUuid = appUuid;
				sUserName = userName;
				sUserSecret = userSecret;
				sMdn = mdn;
				sSimCardId = simCardId;
				sAllowRecharge = allowRecharge;
				sAppUpdate = appUpdate;

				SessionPreferences.init(sApplication);

				// Single.create defers each step until concatArray subscribes to it, so each step
				// starts only after the one before succeeds, and the first error skips the rest.
				Single<Object> aliveStep = Single.create(new SingleOnSubscribe<Object>() {

					@Override
					public void subscribe(SingleEmitter<Object> emitter) {
						DataRewardsModule.alive(sApplication, emitter);
					}
				});

				Single<Object> subscribeStep = Single.create(new SingleOnSubscribe<Object>() {

					@Override
					public void subscribe(SingleEmitter<Object> emitter) {
						DataRewardsModule.subscribe(sApplication, appUuid, userName, userSecret, mdn, simCardId, emitter, sDebugBuild);
					}
				});

				Single<Object> configStep = Single.create(new SingleOnSubscribe<Object>() {
					@Override
					public void subscribe(SingleEmitter<Object> emitter) {
						DataRewardsModule.config(sApplication, emitter);
					}
				});

				Single<Object> adIdStep = Single.create(new SingleOnSubscribe<Object>() {
					@Override
					public void subscribe(SingleEmitter<Object> emitter) {
						DataRewardsModule.misc(sApplication, emitter);
					}
				});

				Single<Object> updateStep = Single.create(new SingleOnSubscribe<Object>() {
					@Override
					public void subscribe(SingleEmitter<Object> emitter) {
					DataRewardsModule.update(emitter);
					}
				});

				// username mode without a session only checks the backend and skips Kiip
				boolean skipRest = (AuthMode.useUsernamePassword() && !SessionPreferences.isLoggedIn());

				// On this path the flag is always true, so Kiip is never started here; only the
				// full chain below, where the flag is false, reaches initKiip.
				final boolean skipKiipFinal = skipRest;
				if (skipRest) {
					Single.concatArray(aliveStep)
							.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(new Subscriber<Object>() {

								@Override
								public void onComplete() {
									// Reached when logout ran during the chain. sProcessing is
									// cleared before logout is called, because otherwise logout's
									// getAndSet would see true and only defer itself again.
									if (sLogoutAfterInitialization.get()) {
										SdkEventMessage.send(0, "Logged out during initialization");
										sProcessing.set(false);
										sInitialized.set(false);
										sLogoutAfterInitialization.set(false);
										DataRewardsModule.logout(sApplication);
									} else {
										// Firebase topic subscription and the completion callback
										// happen only on the success path, and only after the
										// alive check or the full chain has passed.
										FirebaseMessaging instance = FirebaseMessaging.getInstance();
										instance.subscribeToTopic(FirebaseTopic.primary().getName());
										instance.subscribeToTopic(FirebaseTopic.secondary().getName());

										if (!skipKiipFinal) {
											DataRewardsModule.initKiip(sApplication);
										}

										sProcessing.set(false);
										sInitialized.set(true);

										SdkEventMessage.reset();

										if (callback != null) {
											try {
												callback.onComplete();
											} catch (Throwable t) {
												Logger.info("rewardsdk", t.getMessage(), t);
												//ignore, no need to do more
											}
										}
									}
								}

								@Override
								public void onError(Throwable t) {
									// The lock is released before the deferred logout, for the
									// same reason as in onComplete; sInitialized is left
									// unchanged, so a failed first init stays uninitialized.
									sProcessing.set(false);
									if (sLogoutAfterInitialization.getAndSet(false)) {
										DataRewardsModule.logout(sApplication);
									}

									if (t instanceof DataRewardsException) {
										DataRewardsException e = (DataRewardsException)t;
										SdkEventMessage.send(e.getCode(), e.getMessage());
									} else {
										SdkEventMessage.send(0, t.getMessage());
									}

									if (callback != null) {
										try {
											callback.onError(t);
										} catch (Throwable rt) {
											Logger.info("rewardsdk", rt.getMessage(), rt);
											//ignore, no need to do more
										}
									}
								}

								@Override
								public void onNext(Object o) {
								}

								@Override
								public void onSubscribe(Subscription subscription) {
									// concatArray yields a Flowable, and this reactive-streams
									// Subscriber must request items itself; without a request no
									// step would be subscribed.
									subscription.request(Long.MAX_VALUE);
								}
							});
				} else {
					// Full order: the backend must be alive before anything else. The advertising
					// id is stored before subscribing, the subscription comes before the
					// configuration, and the update check runs last. Any failure ends in onError
					// below.
					Single.concatArray(aliveStep, adIdStep, subscribeStep, configStep, updateStep)
							.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(new Subscriber<Object>() {

								@Override
								public void onComplete() {
									// Same completion handling as the short path; the only
									// difference is that Kiip is started here, because
									// skipKiipFinal is false on this branch.
									if (sLogoutAfterInitialization.get()) {
										SdkEventMessage.send(0, "Logged out during initialization");
										sProcessing.set(false);
										sInitialized.set(false);
										sLogoutAfterInitialization.set(false);
										DataRewardsModule.logout(sApplication);
									} else {
										FirebaseMessaging instance = FirebaseMessaging.getInstance();
										instance.subscribeToTopic(FirebaseTopic.primary().getName());
										instance.subscribeToTopic(FirebaseTopic.secondary().getName());

										if (!skipKiipFinal) {
											DataRewardsModule.initKiip(sApplication);
										}

										sProcessing.set(false);
										sInitialized.set(true);

										SdkEventMessage.reset();

										if (callback != null) {
											try {
												callback.onComplete();
											} catch (Throwable t) {
												Logger.info("rewardsdk", t.getMessage(), t);
												//ignore, no need to do more
											}
										}
									}
								}

								@Override
								public void onError(Throwable t) {
									// Errors from processConfig that carry a server status arrive
									// as DataRewardsException, so their code reaches
									// SdkEventMessage; plain Exceptions report code 0.
									sProcessing.set(false);
									if (sLogoutAfterInitialization.getAndSet(false)) {
										DataRewardsModule.logout(sApplication);
									}

									if (t instanceof DataRewardsException) {
										DataRewardsException e = (DataRewardsException)t;
										SdkEventMessage.send(e.getCode(), e.getMessage());
									} else {
										SdkEventMessage.send(0, t.getMessage());
									}

									if (callback != null) {
										try {
											callback.onError(t);
										} catch (Throwable rt) {
											Logger.info("rewardsdk", rt.getMessage(), rt);
											//ignore, no need to do more
										}
									}
								}

								@Override
								public void onNext(Object o) {
								}

								@Override
								public void onSubscribe(Subscription subscription) {
									subscription.request(Long.MAX_VALUE);
								}
							});
				}

				result = new DataRewardsImpl();
			}
		}

		return result;
	}

	/**
	 * Repeats init with the stored credentials and no callback. silent true suppresses the
	 * duplicate-call error when a chain is already running.
	 */
	public static DataRewards init(boolean silent) {
		return init(sAppUuid, sUserName, sUserSecret, sMdn, sSimCardId, sAllowRecharge, sAppUpdate, null, silent);
	}

	/**
	 * Must run before any other init; it stores the Application used by every step and starts
	 * SdkCore with the package name and debug flag.
	 */
	public static void init(Application application, boolean debugBuild) {
		checkParameter(application, "application");

		sApplication = application;
		sDebugBuild = debugBuild;

		SdkCore.init(application, application.getPackageName(), debugBuild);
	}

	/**
	 * Clears both flags so that init(false) takes the full path again with the stored credentials
	 * instead of returning early as already initialized.
	 */
	public static void initAfterOTP() {
		sProcessing.set(false);
		sInitialized.set(false);
		init(false);
	}

	/**
	 * Reads the key and secret that processConfig stored; empty values, such as before the first
	 * complete configuration, skip Kiip. getAndSet ensures Kiip.init runs at most once until
	 * logout clears sKiipInitialized.
	 */
	private static void initKiip(Application application) {
		final String appKey = Preferences.getString(KIIP_APP_KEY, "");
		final String appSecret = Preferences.getString(KIIP_APP_SECRET, "");

		if (!appKey.isEmpty() && !appSecret.isEmpty()) {
			if (!sKiipInitialized.getAndSet(true)) {
				Logger.info("rewardsdk", "Initializing Kiip");
				Kiip.init(sApplication, appKey, appSecret);
			}
		}
	}

	public static boolean isInitialized() {
		return sInitialized.get();
	}

	public static void logout(Context context) {
		Logger.info("rewardsdk", "User is being logged out");

		// When an init chain holds the lock, the logout is only recorded, and the chain's
		// subscriber performs it when it ends. Otherwise logout claims the lock itself for the
		// reset below.
		if (sProcessing.getAndSet(true)) {
			sLogoutAfterInitialization.set(true);
		} else {
			// Resets every flag, so the next init fetches configuration again, starts Kiip again
			// and keeps Kiip check-in off.
			sInitialized.set(false);
			SessionPreferences.clear();
			sKiipInitialized.set(false);
			sKiipCheckin.set(false);
			sConfigRetrieved.set(false);
			SessionStore.clear();

			try {
				// A RemoteException from the SdkCore logout is ignored, so the local state is
				// cleared either way.
				SdkCore.instance().logout(getAppUuid());
			} catch (RemoteException ignored) {
			}

			sProcessing.set(false);
		}
	}

	private static void misc(Context context, SingleEmitter<Object> emitter) {
		// The advertising id is looked up only while none is stored, and this step always
		// succeeds, so a device without Play services still finishes init.
		if (TextUtils.isEmpty(SessionPreferences.getString("keyGoogleAdvertisemtnId", ""))) {
			AdvertisingIdClient.Info advertisingIdInfo = null;

			try {
				advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			} catch (GooglePlayServicesNotAvailableException e) {
				Logger.info("rewardsdk", "Can't retrieve advertisingId", e);
			} catch (GooglePlayServicesRepairableException e) {
				Logger.info("rewardsdk", "Can't retrieve advertisingId", e);
			} catch (IOException e) {
				Logger.info("rewardsdk", "Can't retrieve advertisingId", e);
			}

			try {
				// A failed lookup leaves advertisingIdInfo null; the NullPointerException is
				// caught and logged, nothing is stored, and the next init tries again.
				SessionPreferences.putString("keyGoogleAdvertisemtnId", advertisingIdInfo.getId());
				SessionPreferences.putBoolean("isLimitedTrackingEnabled", advertisingIdInfo
						.isLimitAdTrackingEnabled());
			} catch (NullPointerException e) {
				Logger.info("rewardsdk", "Can't retrieve advertisingId", e);
			}
		}

		emitter.onSuccess(EmptyResult.INSTANCE);
	}

	/**
	 * Reads the reply twice: first as Status to catch an explicit failure, then as Configuration.
	 * Each present field is saved even when others are missing. Missing field names collect in sb.
	 * An explicit status false becomes a DataRewardsException carrying the server code.
	 */
	private static void processConfig(final Context context, String result, SingleEmitter<Object> emitter) {
		if (result != null) {
			StringBuffer sb = new StringBuffer();

			try {

				Status status = new Gson().fromJson(result, Status.class);
				if (status != null) {
					// Only a status that is present and false counts as a failure; a reply without
					// a status field goes on to be read as configuration.
					if ((status.getStatus() != null && !status.getStatus())){
						if (emitter != null) {
							emitter.onError(new DataRewardsException(status.getCode(),status.getMessage()));
						}else {
							Notifier.showError(status.getMessage());
						}
						return;
					}
				}
				Configuration config = new Gson().fromJson(result, Configuration.class);
				if (config == null) {
					if (emitter != null) {
						emitter.onError(new Exception(context.getString(R.string.error_msg_config, "result is empty")));
					}
					return;
				}

				// The first missing field turns it false, and the missing names collect in sb for
				// the error message.
				boolean allFieldsPresent;

				// userId decides the starting value of allFieldsPresent; every later check can
				// only set it false. Example: a reply that lacks only the currency stores all
				// other values, leaves sb as "Currency missing; " and fails the step.
				String userId = config.getUserId();
				if (userId != null) {
					SessionPreferences.putString("user_id", userId);
					allFieldsPresent = true;
				} else {
					sb.append("UserId missing; ");
					allFieldsPresent = false;
				}

				String fyberAppId = config.getFyberAppId();
				if (fyberAppId != null) {
					Preferences.putString(FYBER_APP_ID, fyberAppId);
				} else {
					sb.append("FyberAppId missing; ");
					allFieldsPresent = false;
				}

				String fyberToken = config.getFyberSecurityToken();
				if (fyberToken != null) {
					Preferences.putString(FYBER_SECURITY_TOKEN, fyberToken);
				} else {
					sb.append("FyberToken missing; ");
					allFieldsPresent = false;
				}

				String pollfishApiKey = config.getPollFishApiKey();
				if (pollfishApiKey != null) {
					Preferences.putString(POLLFISH_API_KEY, pollfishApiKey);
				} else {
					sb.append("PollFishApiKey missing; ");
					allFieldsPresent = false;
				}

				// Missing numbers are replaced by the getter defaults and still written, so later
				// reads see the same value either way, while the reply is still counted as
				// incomplete.
				Float pricePerMB = config.getPricePerMB();
				if (pricePerMB == null) {
					pricePerMB = 0.02f;
					sb.append("PricePerMB missing; ");
					allFieldsPresent = false;
				}
				Preferences.putFloat(PRICE_PER_MB, pricePerMB);

				Float consumerShare = config.getConsumerShare();
				if (consumerShare == null) {
					consumerShare = 0.7f;
					sb.append("ConsumerShare missing; ");
					allFieldsPresent = false;
				}
				Preferences.putFloat(CONSUMER_SHARE, consumerShare);

				String currency = config.getCurrencyDisplayName();
				if (currency != null) {
					Preferences.putString(CURRENCY, currency);
				} else {
					sb.append("Currency missing; ");
					allFieldsPresent = false;
				}

				String kiipAppKey = config.getKiipAppKey();
				String kiipAppSecret = config.getKiipAppSecret();
				// Both Kiip values must be non-empty; if either is empty, neither is stored, so
				// initKiip keeps seeing the previously stored pair or none.
				if (!ValueUtils.isEmpty(kiipAppKey) && !ValueUtils.isEmpty(kiipAppSecret)) {
					Preferences.putString(KIIP_APP_KEY, kiipAppKey);
					Preferences.putString(KIIP_APP_SECRET, kiipAppSecret);
				} else {
					sb.append("Kiip parameter(s) missing; ");
					allFieldsPresent = false;
				}

				String supersonicAppKey = config.getSupersonicAppKey();
				if (supersonicAppKey != null) {
					Preferences.putString(SUPERSONIC_APP_KEY, supersonicAppKey);
				} else {
					sb.append("SupersonicAppKey missing; ");
					allFieldsPresent = false;
				}

				String supersonicVideoPlacementId = config.getSupersonicVideoPlacementId();
				if (supersonicVideoPlacementId != null) {
					Preferences.putString(SUPERSONIC_VIDEO_PLACEMENT_ID, supersonicVideoPlacementId);
				} else {
					sb.append("SupersonicVideoPlacementId missing; ");
					allFieldsPresent = false;
				}

				String supersonicOfferwallPlacementId = config.getSupersonicOfferwallPlacementId();
				if (supersonicOfferwallPlacementId != null) {
					Preferences.putString(SUPERSONIC_OFFERWALL_PLACEMENT_ID, supersonicOfferwallPlacementId);
				} else {
					sb.append("SupersonicOfferwallPlacementId missing; ");
					allFieldsPresent = false;
				}

				// The stored flag and sConfigRetrieved follow the same result, so a partial
				// configuration makes config() fetch again on the next init.
				Preferences.putBoolean(HAS_CONFIG, allFieldsPresent);

				sConfigRetrieved.set(allFieldsPresent);

				if (allFieldsPresent) {
					if (emitter != null) {
						emitter.onSuccess(EmptyResult.INSTANCE);
					}

					Notifier.showSuccess();
				} else {
					if (emitter != null) {
						emitter.onError(new Exception(sb.toString()));
					}

					Notifier.showError(sb.toString());
				}
			} catch (JsonSyntaxException e) {
				String error = context.getString(R.string.error_msg_config, sb.toString());
				if (emitter != null) {
					emitter.onError(new Exception(error));
				}

				Logger.info("rewardsdk", "Error while loading configuration", e);
			}
		} else {
			String error = context.getString(R.string.error_msg_config, "result is null");
			if (emitter != null) {
				emitter.onError(new Exception(error));
			}
		}
	}

	/**
	 * Stores date of birth and gender from the subscription reply for getDOB and getGender; a null
	 * reply, an unparseable reply or an empty parse fails the init chain.
	 */
	private static void processSubscribe(Context context, String result, SingleEmitter<Object> emitter) {
		if (result != null) {
			try {
				com.belmelio.datarewards.model.Subscription subscription = new Gson()
						.fromJson(result, com.belmelio.datarewards.model.Subscription.class);
				if (subscription == null) {
					emitter.onError(new Exception(context.getString(R.string.error_msg_subscription)));
					return;
				}

				Preferences.putString(DATE_OF_BIRTH, subscription.getDateOfBirth());
				Preferences.putString(GENDER, subscription.getGender());

				emitter.onSuccess(EmptyResult.INSTANCE);
			} catch (JsonSyntaxException e) {
				Logger.info("rewardsdk", "Error while loading subscription, there might be a server side issue", e);

				String error = context.getString(R.string.error_msg_subscription);
				error += ": " + e.getMessage();
				emitter.onError(new Exception(error));
			}
		} else {
			String error = context.getString(R.string.error_msg_subscription);
			emitter.onError(new Exception(error));
		}
	}

	private static void processUpdate(int version, String url) {
		// The update starts only when the remote version code is higher than the installed one and
		// a URL is given. Example: remote 12, installed 10 and a URL start the update; remote 10
		// with installed 10 logs that no update is needed.
		int ver = AppVersion.getCode();
		Logger.info("rewardsdk", "Latest remote version: " + version + ", installed version: " + ver);

		String verName = AppVersion.getName();

		// software update?
		if (version > ver && url != null) {
			Logger.info("rewardsdk", " --> updating");

			String packageName = SdkCore.instance().getContext().getApplicationContext().getPackageName();

			try {
				SdkCore.instance().update(getAppUuid(), verName, ver, 0, packageName, url);
			} catch (RemoteException e) {
				Logger.error("rewardsdk", "Can't check update: " + e.getMessage());
			}
		} else {
			Logger.info("rewardsdk", " --> no update needed");
		}
	}

	public static void saveEvent(String category, String eventName) {
		try {
			SdkCore.instance().saveEvent(getAppUuid(), "datarewards", category, eventName, "", 0l, 0l);
		} catch (RemoteException e) {
			Logger.error("rewardsdk", "Can't save event: datarewards, " + category + ", " + eventName, e);
		}
	}

	/**
	 * Picks the SdkCore subscribe variant from AuthMode. OTP mode passes the user name and secret.
	 * Otherwise the MDN and SIM id are passed only on debug builds or for the one fixed MDN
	 * compared below; all other cases use the plain call.
	 */
	private static void subscribe(final Context context, String appUuid, String userName, String userSecret, String mdn, String simCardId, final SingleEmitter<Object> emitter, boolean debugBuild) {
		SubscribeListener subscribeListener = new SubscribeListener() {
			@Override
			public void onSuccess(String response, boolean isRenewal) {
				processSubscribe(context, response, emitter);
			}

			@Override
			public void onError(String error) {
				emitter.onError(new Exception(error));
			}
		};
		if (AuthMode.useOtp()) {
			SdkCore.instance().subscribe(appUuid, userName, userSecret, subscribeListener);
		} else {
			if (debugBuild || "15555550100".equals(mdn)) {
				SdkCore.instance().subscribe(appUuid, subscribeListener, null, mdn, simCardId);
			} else {
				SdkCore.instance().subscribe(appUuid, subscribeListener);
			}
		}
	}

	/**
	 * The update check runs only when init asked for app updates or SdkCore reports one available.
	 * Its outcome never fails the init chain: update errors and remote failures also emit success.
	 */
	public static void update(final SingleEmitter<Object> emitter) {
		if (!doAppUpdate() && !SdkCore.instance().isUpdateAvailable()) {
			if (emitter != null) {
				emitter.onSuccess(EmptyResult.INSTANCE);
			}
		} else {
			String verName = AppVersion.getName();
			Integer verCode = AppVersion.getCode();
			final int platformId = DeviceInfo.getId();

			try {
				// onUpdateReceived applies the version and URL comparison in processUpdate before
				// the chain moves on to completion.
				SdkCore.instance().checkUpdate(getAppUuid(), verName, verCode, platformId, new IUpdateCallback.UpdateCallbackStub() {
					@Override
					public void onUpdateReceived(int version, String url) {
						processUpdate(version, url);
						if (emitter != null) {
							emitter.onSuccess(EmptyResult.INSTANCE);
						}
					}

					@Override
					public void onUpdateFailed(String error) {
						emitter.onSuccess(EmptyResult.INSTANCE);
					}
				});
			} catch (RemoteException e) {
				Logger.error("rewardsdk", "Can't check update: " + e.getMessage());
				emitter.onSuccess(EmptyResult.INSTANCE);
			}
		}
	}

	/**
	 * A user name takes precedence; without one, the MDN selects OTP mode, and with neither the
	 * mode is FAILURE.
	 */
	static AuthMode authMode() {
        if (sUserName != null) {
			return AuthMode.USE_USERNAME;
		} else if (sMdn == null) {
			return AuthMode.FAILURE;
		} else
			return AuthMode.USE_OTP;
    }

	/**
	 * Completion interface for init; both methods are called on the main thread, and any Throwable
	 * they throw is caught and only logged.
	 */
	interface Callback {

		void onComplete();

		void onError(Throwable t);
	}
}
