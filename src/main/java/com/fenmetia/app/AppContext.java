/*
 * Keeps app-wide settings and the logged-in user in the default SharedPreferences, and sends every
 * server request through one POST path. Each public request method builds a parameter map keyed by
 * "action" and hands it to post. post adds the stored account as "user" when the map has none,
 * then sends the map to the server URL from preferences through ApiClient._post. Read requests go
 * through cachedPost, which keeps the raw reply text in memCache under a key built from the
 * request kind and its ids. XML replies become beans by passing the text and a bean's static
 * parser to parse, and reporter lists come from a local database instead of the server.
 */
package com.fenmetia.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.fenmetia.app.api.ApiClient;
import com.fenmetia.app.bean.MeetRecordList;
import com.fenmetia.app.bean.MeetingList;
import com.fenmetia.app.bean.Result;
import com.fenmetia.app.bean.User;
import com.fenmetia.app.dao.ReporterDao;
import com.fenmetia.common.StringUtils;
import com.fenmetia.model.LocalReporter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 全局应用程序类：登录信息、设置、服务器接口与数据缓存
 */
public class AppContext extends Application {

	/**
	 * Serves both as the pageSize sent to the server and as the row count per page for the local
	 * reporter query.
	 */
	public static final int PAGE_SIZE = 10;// 默认分页大小

	public static final String KEY_SERVER_URL = "server_url";
	/**
	 * Used only when no server_url preference has been saved.
	 */
	public static final String DEFAULT_SERVER_URL = "http://localhost:8080/api";
	public static final String KEY_APP_SOUND = "app_sound";
	public static final String KEY_IFLY_VOICE = "ifly_voice";

	// 服务器应答的缓存，isRefresh为false时读取
	private final Map<String, String> memCache = new ConcurrentHashMap<String, String>();

	/**
	 * Settings, login fields and server URL all live in this one default preference file, so they
	 * share a key space.
	 */
	private SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * 检测网络是否可用
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as available. With no active network the info
		// is null and the result is false.
		return ni != null && ni.isConnectedOrConnecting();
	}

	/**
	 * 是否发出提示音
	 */
	public boolean isAppSound() {
		// The sound is on unless the preference has been set to false.
		return getPrefs().getBoolean(KEY_APP_SOUND, true);
	}

	/**
	 * 是否使用讯飞语音识别（否则使用USC识别）
	 */
	public boolean isIflyVoice() {
		// Without a stored choice the non-ifly recogniser is used.
		return getPrefs().getBoolean(KEY_IFLY_VOICE, false);
	}

	private String getServerUrl() {
		return getPrefs().getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
	}

	/**
	 * 保存登录信息
	 */
	public void saveLoginInfo(User user) {
		// commit writes synchronously, so a getLoginInfo call right after this sees the new
		// values.
		getPrefs().edit()
				.putInt("user.uid", user.getUid())
				.putString("user.account", user.getAccount())
				.putString("user.name", user.getName())
				.putString("user.pwd", user.getPwd())
				.putString("user.mobile", user.getMobile())
				.putString("user.email", user.getEmail())
				.putString("user.face", user.getFace())
				.putBoolean("user.isRememberMe", user.isRememberMe())
				.commit();
	}

	/**
	 * 获取登录信息，未登录时返回null
	 */
	public User getLoginInfo() {
		SharedPreferences sp = getPrefs();
		// The account alone marks a saved login: with an empty or absent account this returns null
		// even if a uid is stored.
		if (StringUtils.isEmpty(sp.getString("user.account", "")))
			return null;
		User user = new User();
		user.setUid(sp.getInt("user.uid", 0));
		user.setAccount(sp.getString("user.account", ""));
		user.setName(sp.getString("user.name", ""));
		user.setPwd(sp.getString("user.pwd", ""));
		user.setMobile(sp.getString("user.mobile", ""));
		user.setEmail(sp.getString("user.email", ""));
		user.setFace(sp.getString("user.face", ""));
		user.setRememberMe(sp.getBoolean("user.isRememberMe", false));
		return user;
	}

	/**
	 * Returns 0 when no user has been saved.
	 */
	public int getLoginUid() {
		return getPrefs().getInt("user.uid", 0);
	}

	/** 登录帐号 */
	public String getUserName() {
		return getPrefs().getString("user.account", "");
	}

	/** 真实姓名 */
	public String getTrueName() {
		return getPrefs().getString("user.name", "");
	}

	public String getMobile() {
		return getPrefs().getString("user.mobile", "");
	}

	public String getEmail() {
		return getPrefs().getString("user.email", "");
	}

	/**
	 * 清除缓存数据
	 */
	public void clearAppCache() {
		// Drops every cached reply at once: meeting list pages, meeting and record details, and
		// seeded reporter entries.
		memCache.clear();
	}

	/**
	 * Uses the same "record_" key that GetRecordInfo reads, so a later GetRecordInfo(recordid,
	 * false) returns this text without a request.
	 */
	public void SetRecordInfo(int recordid, String res) {
		memCache.put("record_" + recordid, res);
	}

	/**
	 * Stored under "reporter_" plus the id. The entry lives until clearAppCache.
	 */
	public void SetReporterInfo(int reporterid, String res) {
		memCache.put("reporter_" + reporterid, res);
	}

	/**
	 * POST到服务器，参数中没有user时加上当前登录帐号
	 */
	private String post(Map<String, Object> params, Map<String, File> files) throws AppException {
		// Works on a copy so the caller's map is not changed when "user" is added.
		Map<String, Object> p = new HashMap<String, Object>(params);
		String user = getUserName();
		// A caller-supplied "user" entry is kept as is, even when empty, because only a missing
		// key triggers the default.
		if (!p.containsKey("user") && !StringUtils.isEmpty(user))
			p.put("user", user);
		return ApiClient._post(getServerUrl(), p, files);
	}

	/**
	 * isRefresh为false且有缓存时读取缓存，否则请求服务器并缓存应答
	 */
	private String cachedPost(String key, Map<String, Object> params, boolean isRefresh) throws AppException {
		// Example: getMeetingList(0, false) called twice for the same account posts once, and the
		// second call reads the stored text. Two threads missing at the same time both post, and
		// the last put wins.
		String res = memCache.get(key);
		if (isRefresh || res == null) {
			res = post(params, null);
			// If post throws, nothing is stored, so failures are never cached.
			memCache.put(key, res);
		}
		return res;
	}

	private interface XmlParser<T> {
		T parse(InputStream in) throws IOException, AppException;
	}

	/**
	 * Encodes the reply text back to UTF-8 bytes because the bean parsers read streams.
	 * IOExceptions become TYPE_IO, and AppExceptions from the parser pass through unchanged.
	 */
	private static <T> T parse(String xml, XmlParser<T> parser) throws AppException {
		try {
			return parser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (IOException e) {
			throw AppException.io(e);
		}
	}

	/**
	 * 用户登录验证，getResult()为服务器的结果
	 */
	public User loginVerify(String account, String pwd) throws AppException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("action", "Login");
		params.put("account", account);
		params.put("pwd", pwd);
		// The returned user carries the server's verdict in getResult, which stays null if the
		// reply has no result element.
		return parse(post(params, null), User::parse);
	}

	public Result FindPassWord(Map<String, Object> params) throws AppException {
		return parse(post(params, null), Result::parse);
	}

	/**
	 * 修改个人信息，服务器拒绝时返回null
	 */
	public User ModifyUserInfo(Map<String, Object> params) throws AppException {
		User user = parse(post(params, null), User::parse);
		// A reply without a result element counts as a refusal, the same as one whose result is
		// not OK.
		if (user.getResult() == null || !user.getResult().OK())
			return null;
		return user;
	}

	public Result ModifyPassWord(Map<String, Object> params) throws AppException {
		return parse(post(params, null), Result::parse);
	}

	/**
	 * 当前用户的会议列表
	 */
	public MeetingList getMeetingList(int pageIndex, boolean isRefresh) throws AppException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("action", "MeetingList");
		// Set explicitly, so post's default does not apply. The same account also goes into the
		// cache key, so pages from different users never mix.
		params.put("user", getUserName());
		params.put("pageIndex", pageIndex);
		params.put("pageSize", PAGE_SIZE);
		// For account a and page 2 the key is "meetinglist_a_2". The page size is not part of the
		// key.
		String key = "meetinglist_" + getUserName() + "_" + pageIndex;
		return parse(cachedPost(key, params, isRefresh), MeetingList::parse);
	}

	/**
	 * Sends the caller's parameters uncached, so each call reaches the server.
	 */
	public MeetingList getMeetingList(Map<String, Object> params) throws AppException {
		return parse(post(params, null), MeetingList::parse);
	}

	/**
	 * 会议的改动发送后丢弃缓存，下次读取时重新请求
	 */
	public String OperationMeetingInfo(Map<String, Object> params) throws AppException {
		// The cache is cleared only after post returns. If post throws, cached entries stay.
		String res = post(params, null);
		clearAppCache();
		return res;
	}

	/**
	 * Unlike OperationMeetingInfo and UpdateMeeting, this leaves memCache untouched. Readers keep
	 * getting stored replies until they pass isRefresh true or the cache is cleared.
	 */
	public String DeleteMeetingInfo(Map<String, Object> params) throws AppException {
		return post(params, null);
	}

	public String UpdateMeeting(Map<String, Object> params) throws AppException {
		String res = post(params, null);
		clearAppCache();
		return res;
	}

	public String GetMeetingInfo(int meetingid, boolean isRefresh) throws AppException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("action", "GetMeetingInfo");
		params.put("meetingid", meetingid);
		// Returns the raw reply text, unparsed, and caches it under "meeting_" plus the id.
		return cachedPost("meeting_" + meetingid, params, isRefresh);
	}

	/**
	 * 会议中id大于lastid的记录
	 */
	public MeetRecordList getMeetRecordList(int lastid, int meetingid, boolean isRefresh) throws AppException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("action", "MeetRecordList");
		params.put("meetingid", meetingid);
		params.put("lastid", lastid);
		params.put("user", getUserName());
		// lastid is part of the key, so a fetch after id 0 and one after id 57 are cached
		// separately.
		String key = "meetrecordlist_" + getUserName() + "_" + meetingid + "_" + lastid;
		return parse(cachedPost(key, params, isRefresh), MeetRecordList::parse);
	}

	public String GetRecordInfo(int recordid, boolean isRefresh) throws AppException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("action", "GetRecordInfo");
		params.put("recordid", recordid);
		// Shares its key with SetRecordInfo, so a seeded entry is returned here when isRefresh is
		// false.
		return cachedPost("record_" + recordid, params, isRefresh);
	}

	/**
	 * 当前用户某分类的记录列表（JSON）
	 */
	public String getRecordList(int cateid) throws AppException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("action", "RecordList");
		params.put("cateid", cateid);
		// Never cached. post adds the current account as "user".
		return post(params, null);
	}

	public String DeleteRecordInfo(Map<String, Object> params) throws AppException {
		return post(params, null);
	}

	/**
	 * Each map entry is sent as a file part named by its key.
	 */
	public String UploadRecord(Map<String, Object> params, Map<String, File> files) throws AppException {
		return post(params, files);
	}

	public String DeleteReporterInfo(Map<String, Object> params) throws AppException {
		return post(params, null);
	}

	/**
	 * 本地数据库中分类为cateid的记者记录，最新的在前，每页10条
	 */
	public List<LocalReporter> getReporterList(int pageIndex, int cateid, boolean isRefresh) throws AppException {
		// A new DAO is used per call, and the finally block closes its database even when the
		// query throws.
		ReporterDao reporterDao = new ReporterDao(this);
		try {
			reporterDao.startReadableDatabase(false);
			// The offset is pageIndex * PAGE_SIZE, so page 2 reads rows 20 to 29 of the matching
			// reporters.
			return reporterDao.queryList("Reporter_Type = ?", new String[] { String.valueOf(cateid) },
					"_id DESC", pageIndex * PAGE_SIZE, PAGE_SIZE);
		} catch (Exception e) {
			// Any database failure reaches callers as TYPE_RUN.
			throw AppException.run(e);
		} finally {
			reporterDao.closeDatabase(false);
		}
	}
}
