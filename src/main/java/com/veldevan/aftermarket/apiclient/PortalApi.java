/*
 * Builds relative REST paths for a portal backend and sends them through RestClient or
 * ServiceResponse.getResponse. Read methods append query parameters, encoded as UTF-8 by
 * UrlEncodingUtils, and pass a Gson Type or model class that says how the reply is parsed; the
 * caller picks the ResponseMode. Write methods serialize a model to JSON with a fresh Gson, create
 * a new RestClient per call and always use FORCE_REFRESH. The private helpers each append one
 * group of parameters to a shared list, and the order of the calls is the order of the parameters
 * in the query string. Results arrive through the ResponseListener, except the few methods that
 * return a ServiceResponse directly.
 */
package com.veldevan.aftermarket.apiclient;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldevan.aftermarket.app.MyApplication;
import com.veldevan.aftermarket.models.BookServiceJob;
import com.veldevan.aftermarket.models.Cashback;
import com.veldevan.aftermarket.models.DashboardStatistics;
import com.veldevan.aftermarket.models.DrivingFeedback;
import com.veldevan.aftermarket.models.DrivingSummary;
import com.veldevan.aftermarket.models.Dtc;
import com.veldevan.aftermarket.models.EntityList;
import com.veldevan.aftermarket.models.Event;
import com.veldevan.aftermarket.models.HeritageLoyalty;
import com.veldevan.aftermarket.models.Notification;
import com.veldevan.aftermarket.models.ODataList;
import com.veldevan.aftermarket.models.Odometer;
import com.veldevan.aftermarket.models.PolicyVehicleUnitUser;
import com.veldevan.aftermarket.models.QuoteDetails;
import com.veldevan.aftermarket.models.RegistrationUser;
import com.veldevan.aftermarket.models.ResultList;
import com.veldevan.aftermarket.models.ScoreList;
import com.veldevan.aftermarket.models.ScoreListItem;
import com.veldevan.aftermarket.models.ServiceJobActuals;
import com.veldevan.aftermarket.models.ServiceJobStatus;
import com.veldevan.aftermarket.models.ServiceRating;
import com.veldevan.aftermarket.models.Trip;
import com.veldevan.aftermarket.models.UnitLocation;
import com.veldevan.aftermarket.models.User;
import com.veldevan.aftermarket.models.WorkshopQuote;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.aftermarket.utils.UrlEncodingUtils;
import com.veldevan.portalapiclient.models.InsuredPerson;
import com.veldevan.portalapiclient.models.ServiceJob;

import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Keeps no instance state, only constants, so any instance behaves the same and each call builds
 * its own client, parameter list and URL.
 */
public class PortalApi {
	/**
	 * The paths are relative. Templates with {0} or {1} are filled by MessageFormat.format, and
	 * templates ending in "?" have the encoded parameter string appended with no added separator.
	 */
	private static final String URL_USERS_SELF = "api/InsuredPersons/self";
	private static final String URL_LOGIN = "api/YoungDriver/Login";
	private static final String URL_AUTO_REGISTER = "api/account/RegisterWithDevice";
	private static final String URL_RESET_PASSWORD = "api/Password/SendReset";
	private static final String URL_ENSURE_USER = "api/Amaline/EnsureUser";
	private static final String URL_CHANGE_PASSWORD = "api/account/ChangePassword";
	private static final String URL_TRIPS_WITH_EVENTS = "api/Trips";
	private static final String URL_EVENTS = "api/InsuredPersons/Events";
	private static final String URL_STATS = "api/InsuredPersons/Stats";
	/**
	 * Ends with "?", so getCashback and getAllCashbacks append the clientDateTime string straight
	 * after the formatted vehicle id.
	 */
	private static final String URL_ACA_CASHBACK = "api/ExternalDiscount/AcommeAssure/{0}?"; // ?clientDateTime
	private static final String URL_ACA_ALL_CASHBACKS = "api/ExternalDiscount/AcommeAssure/{0}/all?"; // ?clientDateTime
	private static final String URL_SCORE = "api/InsuredPersons/Score"; // ?beginDate, endDate, pvu
	private static final String URL_SCORE_LIST = "api/InsuredPersons/ScoreList";
	private static final String URL_FEEDBACK = "api/InsuredPersons/Feedback?"; // ?span, clientDateTime, start, end
	private static final String URL_POSITION = "api/InsuredPersons/LastKnownPosition"; // ?pvu
	private static final String URL_NOTIFICATIONS_LAST = "api/Notifications/Last";
	private static final String URL_NOTIFICATIONS_ACTIVE = "api/Notifications/Active";
	private static final String URL_NOTIFICATIONS_IMPORTANT = "api/Notifications/Important";
	private static final String URL_NOTIFICATIONS_ACTION_PERFORMED = "api/Notifications/{0}/SetActionPerformedAt";
	private static final String URL_NOTIFICATIONS_READ = "api/Notifications/MarkRead";
	private static final String URL_DTC = "api/Dtc?pvu={0}";
	/**
	 * This OData query is already percent-encoded (%24 is $ and %20 is a space). It filters active
	 * DTC history rows by PolicyVehicleUnitId and orders them newest first; getDtcs2 fills in {0}.
	 */
	private static final String URL_DTC2 = "odata/DtcHistoryData?%24filter=PolicyVehicleUnitId%20eq%20{0}%20and%20Active%20eq%20true&%24orderby=DateCreated%20desc";
	private static final String URL_SERVICE_JOB = "api/ServiceJobs/{0}";
	private static final String URL_SERVICE_JOBS = "api/ServiceJobs/GetByStatus?status={0}";
	/**
	 * Carries no query of its own; addFilterByPolicyId adds the expand and filter clauses.
	 */
	private static final String URL_SERVICE_HISTORY = "odata/ServiceJobsData";
	private static final String URL_UPCOMING_SERVICES = "api/ServiceJobs/UpcomingServicesForUser";
	private static final String URL_SERVICE_QUOTES = "api/ServiceJobQuotes/{0}?latitude={1}&longitude={2}";
	private static final String URL_SERVICE_QUOTE = "api/ServiceJobs/Quote?serviceJobId={0}&workshopId={1}";
	private static final String URL_SERVICE_FINISH = "api/ServiceJobs/FinishService/?id={0}";
	private static final String URL_SERVICE_CANCEL_BOOKING = "api/ServiceJobs/CancelBooking?id={0}";
	private static final String URL_SERVICE_CANCEL_UPCOMING_SERVICE = "api/ServiceJobs/CancelUpcomingService?id={0}";
	private static final String URL_SERVICE_UPDATE_ACTUALS = "api/ServiceJobs/UpdateActuals";
	private static final String URL_SERVICE_UPDATE_RATING = "api/ServiceJobs/Rate?id={0}";
	private static final String URL_SERVICE_ATTACHMENT = "api/ServiceJobs/{0}/Attachment";
	private static final String URL_SERVICE_ATTACHMENT_DATA_URI = "api/ServiceJobs/{0}/AttachmentDataUri";
	private static final String URL_SERVICE_REMOVE_ATTACHMENT = "api/ServiceJobs/{0}/RemoveAttachment";
	private static final String URL_SERVICE_UPLOAD_ATTACHMENT = "api/ServiceJobs/{0}/UploadAttachment";
	private static final String URL_VEHICLE_DETAILS = "api/PolicyVehicleUnits/UserVehicle?userId={0}&policyVehicleUnitId={1}"; // ?userId, policyVehicleUnitId
	private static final String URL_UPDATE_VEHICLE_DETAILS = "api/PolicyVehicleUnits/UserVehicle";
	private static final String URL_ODOMETER = "api/Odometer?pvu={0}";
	private static final String URL_DASHBOARD_STATS = "api/PolicyVehicleUnits/DashboardStatistics?"; // ?policyVehicleUnitId, startDate, endDate
	private static final String URL_PUSH_CONFIG = "api/MobileDevices/PushConfig?device={0}";
	private static final String URL_GET_PUSH_DETAILS = "odata/Notifications({0})";
	private static final String URL_BOOK_SERVICE = "api/ServiceJobs/Book";
	private static final String URL_HERITAGE_LOYALTY = "api/Subscriptions/{0}/Heritage/Status";

	private static final String TAG = PortalApi.class.getSimpleName();

	/**
	 * Serializes the user to JSON and hands it to RestClient.register for the login path,
	 * returning that ServiceResponse to the caller instead of going through a listener.
	 */
	public ServiceResponse register(User user) {
		Gson gson = new Gson();
		String jsonString = gson.toJson(user);

		RestClient cli = new RestClient();
		return cli.register(URL_LOGIN, jsonString);
	}

	/**
	 * Same flow as register, but it targets the device registration path and asks RestClient for a
	 * JSON return type.
	 */
	public ServiceResponse autoRegister(RegistrationUser user) {
		Gson gson = new Gson();
		String jsonString = gson.toJson(user);

		RestClient cli = new RestClient();
		return cli.register(URL_AUTO_REGISTER, jsonString, ReturnType.JSON);
	}

	/**
	 * Always forces a refresh, so a cached profile is never what gets delivered; the reply is
	 * parsed into InsuredPerson.
	 */
	public void getUser(ResponseListener listener) {
		ServiceResponse.getResponse(URL_USERS_SELF, ResponseMode.FORCE_REFRESH, InsuredPerson.class, listener);
	}

	/**
	 * The email is URL-encoded rather than concatenated raw. The GET uses NO_CACHE because the
	 * reply depends on a server-side action.
	 */
	public void receiveTokenByEmail(String email, ResponseListener listener) {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("email", email));
		String url = "api/Account/ReceiveTokenByEmail?" + UrlEncodingUtils.format(params, "utf-8");
		RestClient cli = new RestClient();
		cli.execute(url, ResponseMode.NO_CACHE, RequestMethod.GET, ReturnType.JSON, null, false, listener);
	}

	/**
	 * POSTs the serialized user with ReturnType.NONE and FORCE_REFRESH.
	 */
	public void EnsureUser(User user, ResponseListener listener) {
		Gson gson = new Gson();
		String jsonString = gson.toJson(user);
		RestClient cli = new RestClient();
		cli.execute(URL_ENSURE_USER, ResponseMode.FORCE_REFRESH, RequestMethod.POST, ReturnType.NONE, jsonString, false, listener);
	}

	/**
	 * data must be non-null, since its toString() is called to build the request body.
	 */
	public void changePassword(JSONObject data, ResponseListener listener) {
		RestClient cli = new RestClient();
		cli.execute(URL_CHANGE_PASSWORD, ResponseMode.FORCE_REFRESH, RequestMethod.POST, data.toString(), listener);
	}

	/**
	 * The username goes through the encoder, so characters that are reserved in a query string
	 * reach the server escaped; the GET sends no body.
	 */
	public void resetPassword(String username, ResponseListener listener) {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		String paramString = UrlEncodingUtils.format(params, "utf-8");
		String url = URL_RESET_PASSWORD + "?" + paramString;

		RestClient cli = new RestClient();
		cli.execute(url, ResponseMode.FORCE_REFRESH, RequestMethod.GET, null, null, false, listener);
	}

	/**
	 * config is sent unchanged as the PUT body, and the push token fills the {0} slot of the
	 * device query.
	 */
	public void pushNotificationConfig(String pushToken, String config, ResponseListener listener) {
		RestClient cli = new RestClient();
		String url = MessageFormat.format(URL_PUSH_CONFIG, pushToken);
		cli.execute(url, ResponseMode.FORCE_REFRESH, RequestMethod.PUT, config, listener);
	}

	public void getPushNotificationDetails(int pushId, ResponseListener listener) {
		RestClient cli = new RestClient();
		// The id is turned into a plain digit string first, because MessageFormat given a number
		// would group its digits, turning 12345 into "12,345" in the URL.
		String idStr = Long.toString(pushId);
		String url = MessageFormat.format(URL_GET_PUSH_DETAILS, idStr);
		cli.execute(url, ResponseMode.FORCE_REFRESH, RequestMethod.GET, ReturnType.JSON, null, true, listener);
	}

	/**
	 * Uses getTripsRequestUrl, so the request carries paging, the date range, the vehicle and
	 * route=true.
	 */
	public void getTripsWithEvents(int vehicleId, DateTime startDate, DateTime endDate, ResponseMode mode, ResponseListener listener) {
		Type type = new TypeToken<EntityList<Trip>>() {}.getType();

		ServiceResponse.getResponse(getTripsRequestUrl(vehicleId, startDate, endDate), mode, type, listener);
	}

	/**
	 * Builds the same parameters as getTripsRequestUrl but without route=true, and always bypasses
	 * the cache.
	 */
	public void getLightTrips(DateTime date, int vehicleId, ResponseListener listener) {
		Type type = new TypeToken<EntityList<Trip>>() {}.getType();

		// The window starts at the start of the day in the zone of date, and end is one day later.
		// On a daylight-saving change day the window therefore spans 23 or 25 hours. If midnight
		// does not exist in that zone, the day starts at its first valid time.
		DateTime start = date.withTimeAtStartOfDay();
		DateTime end = start.plusDays(1);

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		addPagingParameters(params);
		addDateRangeParameters(params, start, end);
		addVehicleIdParameter(params, vehicleId);

		ServiceResponse.getResponse(URL_TRIPS_WITH_EVENTS + "?" + UrlEncodingUtils.format(params, "utf-8"), ResponseMode.NO_CACHE, type, listener);
	}

	/**
	 * The vehicle comes from MyApplication. The URL is built by getTripsRequestUrl exactly as
	 * getTripsWithEvents builds it, so the same vehicle and day bounds produce the same request
	 * string, which is then read with CACHE_ONLY.
	 */
	public void getCachedTrips(DateTime date, ResponseListener listener) {
		Type type = new TypeToken<EntityList<Trip>>() {}.getType();

		MyApplication myApplication = MyApplication.getInstance();
		int vehicleId = myApplication.getInsuredVehicleId();

		DateTime start = date.withTimeAtStartOfDay();
		DateTime end = start.plusDays(1);

		ServiceResponse.getResponse(getTripsRequestUrl(vehicleId, start, end), ResponseMode.CACHE_ONLY, type, listener);
	}

	/**
	 * Parameter order is pageIndex, pageSize, beginDate, endDate, pvu, route. The values go
	 * through UrlEncodingUtils because each date carries an offset with a plus sign, and a raw
	 * plus sign in a query string is read as a space.
	 */
	private String getTripsRequestUrl(int vehicleId, DateTime startDate, DateTime endDate) {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		addPagingParameters(params);
		addDateRangeParameters(params, startDate, endDate);
		addVehicleIdParameter(params, vehicleId);
		params.add(new BasicNameValuePair("route", "true"));
		return URL_TRIPS_WITH_EVENTS + "?" + UrlEncodingUtils.format(params, "utf-8");
	}

	/**
	 * Sends only the date range and vehicle, with no paging or route flag, and parses an
	 * EntityList of Event.
	 */
	public void getEvents(int vehicleId, DateTime startDate, DateTime endDate, ResponseMode mode, ResponseListener listener) {
		Type type = new TypeToken<EntityList<Event>>() {}.getType();

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		addDateRangeParameters(params, startDate, endDate);
		addVehicleIdParameter(params, vehicleId);

		ServiceResponse.getResponse(URL_EVENTS + "?" + UrlEncodingUtils.format(params, "utf-8"), mode, type, listener);
	}

	/**
	 * Sends the span's enum name with a clientDateTime shifted back by the configured number of
	 * days, so the server evaluates the span as of that earlier moment.
	 */
	public void getDrivingSummary(int vehicleId, DrivingSummary.Span span, ResponseMode mode, ResponseListener listener) {
		Type type = new TypeToken<DrivingSummary>() {}.getType();

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		addVehicleIdParameter(params, vehicleId);
		addClientDatetimeWithOffsetParameter(params);
		params.add(new BasicNameValuePair("span", span.name()));

		ServiceResponse.getResponse(URL_STATS + "?" + UrlEncodingUtils.format(params, "utf-8"), mode, type, listener);
	}

	/**
	 * Forces the Custom span and adds start and end under the short keys. A null bound is simply
	 * left out, so passing two nulls gives a Custom request with no range.
	 */
	public void getDrivingSummary(int vehicleId, DateTime startDate, DateTime endDate, ResponseMode mode, ResponseListener listener) {
		Type type = new TypeToken<DrivingSummary>() {}.getType();

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		addVehicleIdParameter(params, vehicleId);
		addClientDatetimeWithOffsetParameter(params);
		params.add(new BasicNameValuePair("span", DrivingSummary.Span.Custom.name()));
		addShortKeyDateRangeParameters(params, startDate, endDate);

		ServiceResponse.getResponse(URL_STATS + "?" + UrlEncodingUtils.format(params, "utf-8"), mode, type, listener);
	}

	public void getAllCashbacks(int vehicleId, ResponseMode mode, ResponseListener listener) {
		Type type = new TypeToken<List<Cashback>>() {}.getType();
		// The id is converted to a String before formatting so MessageFormat inserts no grouping
		// separators into the path.
		String idStr = String.valueOf(vehicleId);
		String url = MessageFormat.format(URL_ACA_ALL_CASHBACKS, idStr);

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		addClientDatetimeParameter(params);
		String paramString = UrlEncodingUtils.format(params, "utf-8");

		// The template already ends in "?", so the parameter string is joined directly, giving a
		// URL like "api/ExternalDiscount/AcommeAssure/42/all?clientDateTime=...".
		ServiceResponse.getResponse(url + paramString, mode, type, listener);
	}

	/**
	 * Uses the unshifted device time, unlike the driving summary calls, and parses a single
	 * Cashback.
	 */
	public void getCashback(int vehicleId, ResponseMode mode, ResponseListener listener) {
		String idStr = String.valueOf(vehicleId);
		String url = MessageFormat.format(URL_ACA_CASHBACK, idStr);

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		addClientDatetimeParameter(params);
		String paramString = UrlEncodingUtils.format(params, "utf-8");

		ServiceResponse.getResponse(url + paramString, mode, Cashback.class, listener);
	}

	/**
	 * Uses the long beginDate/endDate keys, and both dates must be non-null. The reply is parsed
	 * as DrivingSummary.
	 */
	public void getScore(int vehicleId, DateTime startDate, DateTime endDate, ResponseMode mode, ResponseListener listener) {
		Type type = new TypeToken<DrivingSummary>() {}.getType();

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		addDateRangeParameters(params, startDate, endDate);
		addVehicleIdParameter(params, vehicleId);

		ServiceResponse.getResponse(URL_SCORE + "?" + UrlEncodingUtils.format(params, "utf-8"), mode, type, listener);
	}

	/**
	 * The vehicle always comes from MyApplication, not from a parameter. start and end are used
	 * only for the Custom span, which also uses the real device time; every other span uses the
	 * shifted clientDateTime and ignores the bounds.
	 */
	public void getScoreList(DrivingSummary.Span span, ScoreListItem.Interval interval, DateTime start, DateTime end, boolean includeAvg, ResponseMode mode, ResponseListener listener) {
		Type type = new TypeToken<ScoreList<ScoreListItem>>() {}.getType();
		MyApplication myApplication = MyApplication.getInstance();

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		addVehicleIdParameter(params, myApplication.getInsuredVehicleId());
		params.add(new BasicNameValuePair("span", span.name()));
		params.add(new BasicNameValuePair("interval", interval.name()));
		if (span == DrivingSummary.Span.Custom) {
			addClientDatetimeParameter(params);
			addShortKeyDateRangeParameters(params, start, end);
		} else {
			addClientDatetimeWithOffsetParameter(params);
		}
		// includeAvg is sent only when true; when false the key is absent rather than sent as
		// "false".
		if (includeAvg) {
			params.add(new BasicNameValuePair("includeAvg", "true"));
		}

		ServiceResponse.getResponse(URL_SCORE_LIST + "?" + UrlEncodingUtils.format(params, "utf-8"), mode, type, listener);
	}

	/**
	 * URL_FEEDBACK ends with "?", so no separator is added. Null bounds are dropped, so calling
	 * this with two nulls produces the same URL as the shorter overload made at the same instant.
	 */
	public void getFeedback(int vehicleId, DrivingSummary.Span span, DateTime startDate, DateTime endDate, ResponseMode mode, ResponseListener listener) {
		Type type = new TypeToken<ResultList<DrivingFeedback>>() {}.getType();

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		addVehicleIdParameter(params, vehicleId);
		addClientDatetimeParameter(params);
		params.add(new BasicNameValuePair("span", span.name()));
		addShortKeyDateRangeParameters(params, startDate, endDate);

		ServiceResponse.getResponse(URL_FEEDBACK + UrlEncodingUtils.format(params, "utf-8"), mode, type, listener);
	}

	/**
	 * Sends the vehicle, the unshifted client time and the span, and no range.
	 */
	public void getFeedback(int vehicleId, DrivingSummary.Span span, ResponseMode mode, ResponseListener listener) {
		Type type = new TypeToken<ResultList<DrivingFeedback>>() {}.getType();

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		addVehicleIdParameter(params, vehicleId);
		addClientDatetimeParameter(params);
		params.add(new BasicNameValuePair("span", span.name()));

		ServiceResponse.getResponse(URL_FEEDBACK + UrlEncodingUtils.format(params, "utf-8"), mode, type, listener);
	}

	/**
	 * Only the vehicle is sent; the reply is parsed into a single UnitLocation.
	 */
	public void getLastKnownPosition(int vehicleId, ResponseMode mode, ResponseListener listener) {
		Type type = new TypeToken<UnitLocation>() {}.getType();

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		addVehicleIdParameter(params, vehicleId);

		ServiceResponse.getResponse(URL_POSITION + "?" + UrlEncodingUtils.format(params, "utf-8"), mode, type, listener);
	}

	/**
	 * The reply is parsed as a Notification array, as are the replies of the active and important
	 * variants below, which differ only in path.
	 */
	public void getNotifications(ResponseMode mode, ResponseListener listener) {
		Type type = new TypeToken<Notification[]>() {}.getType();

		ServiceResponse.getResponse(URL_NOTIFICATIONS_LAST, mode, type, listener);
	}

	public void getActiveNotifications(ResponseMode mode, ResponseListener listener) {
		Type type = new TypeToken<Notification[]>() {}.getType();

		ServiceResponse.getResponse(URL_NOTIFICATIONS_ACTIVE, mode, type, listener);
	}

	public void getImportantNotifications(ResponseMode mode, ResponseListener listener) {
		Type type = new TypeToken<Notification[]>() {}.getType();

		ServiceResponse.getResponse(URL_NOTIFICATIONS_IMPORTANT, mode, type, listener);
	}

	/**
	 * PUT with no body; the id is converted to a String before formatting to avoid digit grouping.
	 */
	public void setActionPerformed(int id, ResponseListener listener) {
		String url = MessageFormat.format(URL_NOTIFICATIONS_ACTION_PERFORMED, String.valueOf(id));
		RestClient rc = new RestClient();
		rc.execute(url, ResponseMode.FORCE_REFRESH, RequestMethod.PUT, listener);
	}

	/**
	 * POST with no body or parameters, so the server decides which notifications are affected.
	 */
	public void readNotifications(ResponseListener listener) {
		RestClient rc = new RestClient();
		rc.execute(URL_NOTIFICATIONS_READ, ResponseMode.FORCE_REFRESH, RequestMethod.POST, listener);
	}

	/**
	 * The vehicle id fills the pvu query slot of the template, and the reply is parsed as one Dtc
	 * object.
	 */
	public void getDtcs(int vehicleId, ResponseMode mode, ResponseListener listener) {
		Type type = new TypeToken<Dtc>() {}.getType();
		String url = MessageFormat.format(URL_DTC, String.valueOf(vehicleId));

		ServiceResponse.getResponse(url, mode, type, listener);
	}

	/**
	 * Queries the OData history path and passes a JSONObject type token instead of a model class.
	 */
	public void getDtcs2(int vehicleId, ResponseMode mode, ResponseListener listener) {
		Type type = new TypeToken<JSONObject>() {}.getType();
		String url = MessageFormat.format(URL_DTC2, String.valueOf(vehicleId));

		ServiceResponse.getResponse(url, mode, type, listener);
	}

	public void getServiceJob(int serviceJobId, ResponseMode mode, ResponseListener listener) {
		Type type = new TypeToken<ServiceJob>() {}.getType();
		String url = MessageFormat.format(URL_SERVICE_JOB, String.valueOf(serviceJobId));

		ServiceResponse.getResponse(url, mode, type, listener);
	}

	/**
	 * The URL carries only status.name(), so the enum constant's exact spelling is the value the
	 * server receives.
	 */
	public void getServiceJobsByStatus(int vehicleId, ServiceJobStatus status, ResponseMode mode, ResponseListener listener) {
		Type type = new TypeToken<List<ServiceJob>>() {}.getType();
		String statusStr = status.name();
		String url = MessageFormat.format(URL_SERVICE_JOBS, statusStr);

		ServiceResponse.getResponse(url, mode, type, listener);
	}

	/**
	 * addFilterByPolicyId adds the Workshop expansion and the filter by vehicle id, and the reply
	 * is read as an ODataList wrapper.
	 */
	public void getServiceHistory(int vehicleId, ResponseMode mode, ResponseListener listener) {
		Type type = new TypeToken<ODataList<ServiceJob>>() {}.getType();
		String url = addFilterByPolicyId(URL_SERVICE_HISTORY, vehicleId);

		ServiceResponse.getResponse(url, mode, type, listener);
	}

	/**
	 * No parameters; the server picks the jobs for the signed-in user, and the reply is parsed as
	 * a list of ServiceJob.
	 */
	public void getUpcomingServices(ResponseMode mode, ResponseListener listener) {
		Type type = new TypeToken<List<ServiceJob>>() {}.getType();

		ServiceResponse.getResponse(URL_UPCOMING_SERVICES, mode, type, listener);
	}

	public void getQuotes(int serviceJobId, double latitude, double longitude, ResponseMode mode, ResponseListener listener) {
		Type type = new TypeToken<List<WorkshopQuote>>() {}.getType();
		// String.valueOf on a double gives plain decimals such as "-33.92" for normal coordinates,
		// but switches to scientific notation such as "1.0E-4" for magnitudes below 0.001.
		String url = MessageFormat.format(URL_SERVICE_QUOTES, String.valueOf(serviceJobId), String.valueOf(latitude), String.valueOf(longitude));

		ServiceResponse.getResponse(url, mode, type, listener);
	}

	/**
	 * Both ids are formatted as Strings to keep grouping separators out of the query.
	 */
	public void getQuote(int serviceJobId, int workshopId, ResponseMode mode, ResponseListener listener) {
		Type type = new TypeToken<QuoteDetails>() {}.getType();
		String url = MessageFormat.format(URL_SERVICE_QUOTE, String.valueOf(serviceJobId), String.valueOf(workshopId));

		ServiceResponse.getResponse(url, mode, type, listener);
	}

	/**
	 * POSTs the booking model serialized by Gson and always forces a refresh.
	 */
	public void Book(BookServiceJob job, ResponseListener listener) {
		Gson gson = new Gson();
		String bodyString = gson.toJson(job);

		RestClient cli = new RestClient();
		cli.execute(URL_BOOK_SERVICE, ResponseMode.FORCE_REFRESH, RequestMethod.POST, bodyString, listener);
	}

	/**
	 * finishService, cancelServiceBooking and cancelUpcomingService differ only in the path
	 * template; each POSTs a null body with the job id in the query.
	 */
	public void finishService(int serviceJobId, ResponseListener listener) {
		String idStr = String.valueOf(serviceJobId);
		String url = MessageFormat.format(URL_SERVICE_FINISH, idStr);

		RestClient cli = new RestClient();
		cli.execute(url, ResponseMode.FORCE_REFRESH, RequestMethod.POST, null, listener);
	}

	public void cancelServiceBooking(int serviceJobId, ResponseListener listener) {
		String idStr = String.valueOf(serviceJobId);
		String url = MessageFormat.format(URL_SERVICE_CANCEL_BOOKING, idStr);

		RestClient cli = new RestClient();
		cli.execute(url, ResponseMode.FORCE_REFRESH, RequestMethod.POST, null, listener);
	}

	public void cancelUpcomingService(int serviceJobId, ResponseListener listener) {
		String idStr = String.valueOf(serviceJobId);
		String url = MessageFormat.format(URL_SERVICE_CANCEL_UPCOMING_SERVICE, idStr);

		RestClient cli = new RestClient();
		cli.execute(url, ResponseMode.FORCE_REFRESH, RequestMethod.POST, null, listener);
	}

	/**
	 * The actuals travel in the JSON body, so the path has no id.
	 */
	public void updateActuals(ServiceJobActuals actuals, ResponseListener listener) {
		Gson gson = new Gson();
		String bodyString = gson.toJson(actuals);

		RestClient cli = new RestClient();
		cli.execute(URL_SERVICE_UPDATE_ACTUALS, ResponseMode.FORCE_REFRESH, RequestMethod.POST, bodyString, listener);
	}

	/**
	 * The job id goes into the query and the rating into the JSON body.
	 */
	public void updateRating(ServiceRating rating, int serviceJobId, ResponseListener listener) {
		Gson gson = new Gson();
		String bodyString = gson.toJson(rating);
		String url = MessageFormat.format(URL_SERVICE_UPDATE_RATING, String.valueOf(serviceJobId));

		RestClient cli = new RestClient();
		cli.execute(url, ResponseMode.FORCE_REFRESH, RequestMethod.POST, bodyString, listener);
	}

	/**
	 * Listener-based GET of the attachment path with no body.
	 */
	public void getAttachment(int serviceJobId, ResponseListener listener) {
		String url = MessageFormat.format(URL_SERVICE_ATTACHMENT, String.valueOf(serviceJobId));

		RestClient cli = new RestClient();
		cli.execute(url, ResponseMode.FORCE_REFRESH, RequestMethod.GET, null, listener);
	}

	/**
	 * Uses the same path as getAttachment but returns RestClient.getBitmap's ServiceResponse
	 * directly.
	 */
	public ServiceResponse getAttachmentBitmap(int serviceJobId) {
		String url = MessageFormat.format(URL_SERVICE_ATTACHMENT, String.valueOf(serviceJobId));

		RestClient cli = new RestClient();
		return cli.getBitmap(url);
	}

	public void removeAttachment(int serviceJobId, ResponseListener listener) {
		String url = MessageFormat.format(URL_SERVICE_REMOVE_ATTACHMENT, String.valueOf(serviceJobId));

		RestClient cli = new RestClient();
		cli.execute(url, ResponseMode.FORCE_REFRESH, RequestMethod.POST, null, listener);
	}

	/**
	 * Passes the raw bytes and the name "attachment" to RestClient.uploadImage and returns its
	 * ServiceResponse.
	 */
	public ServiceResponse uploadAttachment(int serviceJobId, byte[] imageData) {
		String url = MessageFormat.format(URL_SERVICE_UPLOAD_ATTACHMENT, String.valueOf(serviceJobId));

		RestClient cli = new RestClient();
		return cli.uploadImage(url, "attachment", imageData);
	}

	/**
	 * Both ids are converted to Strings before filling the two template slots.
	 */
	public void getVehicleDetails(int userId, int policyVehicleUnitId, ResponseMode mode, ResponseListener listener) {
		Type type = new TypeToken<PolicyVehicleUnitUser>() {}.getType();
		String url = MessageFormat.format(URL_VEHICLE_DETAILS, String.valueOf(userId), String.valueOf(policyVehicleUnitId));

		ServiceResponse.getResponse(url, mode, type, listener);
	}

	/**
	 * The reply is parsed as a single Odometer.
	 */
	public void getOdometer(int vehicleId, ResponseMode mode, ResponseListener listener) {
		Type type = new TypeToken<Odometer>() {}.getType();
		String url = MessageFormat.format(URL_ODOMETER, String.valueOf(vehicleId));

		ServiceResponse.getResponse(url, mode, type, listener);
	}

	/**
	 * POSTs the same model type that getVehicleDetails reads, to the path without a query.
	 */
	public void updateVehicleDetails(PolicyVehicleUnitUser details, ResponseListener listener) {
		Gson gson = new Gson();
		String bodyString = gson.toJson(details);

		RestClient cli = new RestClient();
		cli.execute(URL_UPDATE_VEHICLE_DETAILS, ResponseMode.FORCE_REFRESH, RequestMethod.POST, bodyString, listener);
	}

	/**
	 * Uses the generic helpers with explicit key names. Unlike the short-key range helper, both
	 * dates must be non-null here because each is formatted unconditionally.
	 */
	public void getDashboardStats(int policyVehicleUnitId, DateTime startDate, DateTime endDate, ResponseMode mode, ResponseListener listener) {
		Type type = new TypeToken<DashboardStatistics>() {}.getType();

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		addIntParameter(params, "policyVehicleUnitId", policyVehicleUnitId);
		addDatetimeParameter(params, "startDate", startDate);
		addDatetimeParameter(params, "endDate", endDate);
		String paramString = UrlEncodingUtils.format(params, "utf-8");
		String url = URL_DASHBOARD_STATS + paramString;

		ServiceResponse.getResponse(url, mode, type, listener);
	}

	public void getHeritageLoyalty(int subscriptionId, ResponseMode mode, ResponseListener listener) {
		String idStr = String.valueOf(subscriptionId);
		String url = MessageFormat.format(URL_HERITAGE_LOYALTY, idStr);
		ServiceResponse.getResponse(url, mode, HeritageLoyalty.class, listener);
	}

	/**
	 * Both values are sent as zero on every trip query that includes paging.
	 */
	private void addPagingParameters(List<NameValuePair> params) {
		params.add(new BasicNameValuePair("pageIndex", String.valueOf(0)));
		params.add(new BasicNameValuePair("pageSize", String.valueOf(0)));
	}

	/**
	 * Joda's Z prints the offset without a colon, such as +0100, and the time is printed in the
	 * DateTime's own zone rather than converted, so the server receives local wall time plus
	 * offset.
	 */
	private void addDateRangeParameters(List<NameValuePair> params, DateTime startDate, DateTime endDate) {
		params.add(new BasicNameValuePair("beginDate", startDate.toString("yyyy-MM-dd'T'HH:mm:ssZ")));
		params.add(new BasicNameValuePair("endDate", endDate.toString("yyyy-MM-dd'T'HH:mm:ssZ")));
	}

	/**
	 * Null bounds are skipped, so callers can send only one side of a range or none.
	 */
	private void addShortKeyDateRangeParameters(List<NameValuePair> params, DateTime startDate, DateTime endDate) {
		if (startDate != null) {
			params.add(new BasicNameValuePair("start", startDate.toString("yyyy-MM-dd'T'HH:mm:ssZ")));
		}
		if (endDate != null) {
			params.add(new BasicNameValuePair("end", endDate.toString("yyyy-MM-dd'T'HH:mm:ssZ")));
		}
	}

	/**
	 * The vehicle id is always sent under the key "pvu".
	 */
	private void addVehicleIdParameter(List<NameValuePair> params, int vehicleId) {
		params.add(new BasicNameValuePair("pvu", String.valueOf(vehicleId)));
	}

	/**
	 * Stamps the device's current time in its default zone, using the same pattern as the range
	 * parameters.
	 */
	private void addClientDatetimeParameter(List<NameValuePair> params) {
		params.add(new BasicNameValuePair("clientDateTime", DateTime.now().toString("yyyy-MM-dd'T'HH:mm:ssZ")));
	}

	/**
	 * The shift comes from ConfigurationHelper. With an offset of 1 the stamp is this time
	 * yesterday; with 0 it equals the stamp from addClientDatetimeParameter.
	 */
	private void addClientDatetimeWithOffsetParameter(List<NameValuePair> params) {
		MyApplication myApplication = MyApplication.getInstance();
		Context context = myApplication.getApplicationContext();
		ConfigurationHelper configurationHelper = ConfigurationHelper.getInstance(context);

		int offset = configurationHelper.getScoreEndDaysInPast();
		params.add(new BasicNameValuePair("clientDateTime", DateTime.now().minusDays(offset).toString("yyyy-MM-dd'T'HH:mm:ssZ")));
	}

	private void addStatusParameter(List<NameValuePair> params, ServiceJobStatus status) {
		params.add(new BasicNameValuePair("status", status.name()));
	}


	private void addIntParameter(List<NameValuePair> params, String name, int value) {
		params.add(new BasicNameValuePair(name, String.valueOf(value)));
	}

	/**
	 * date must be non-null, since it is formatted without a check.
	 */
	private void addDatetimeParameter(List<NameValuePair> params, String name, DateTime date) {
		params.add(new BasicNameValuePair(name, date.toString("yyyy-MM-dd'T'HH:mm:ssZ")));
	}

	/**
	 * The OData keys are written with a literal $ here, whereas URL_DTC2 encodes them. For id 42
	 * the result is
	 * "odata/ServiceJobsData?$expand=Workshop&$filter=PolicyVehicleUnitId%20eq%2042".
	 */
	private String addFilterByPolicyId(String url, int policyVehicleUnitId) {
		return url + "?$expand=Workshop" + "&$filter=" + "PolicyVehicleUnitId%20eq%20" + String.valueOf(policyVehicleUnitId);
	}
}
