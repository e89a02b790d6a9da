/*
 * Represents a training session stored as a row of the ORMLite "Session" table, together with the
 * queries, plist import and merge logic built around it. Sessions enter the database from
 * property-list resources or files (readSessions → preloadSession), are reconciled with remote
 * copies by reflection over the @Remote and @RemoteLanguage fields, and are read back by type
 * through TypeModel. Deleting a session also removes its warm-up, warm-down and set rows in one
 * transaction. Many checks compare the raw integer code from getSessionType().getType(). Negative
 * ids mark placeholder objects that are only built in memory.
 */
package com.qualario.jetblackpro.models;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.google.gson.annotations.Expose;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.annotations.Remote;
import com.qualario.jetblackpro.annotations.RemoteLanguage;
import com.qualario.jetblackpro.apis.amazon.S3ClientManager;
import com.qualario.jetblackpro.configs.AWSS3Config;
import com.qualario.jetblackpro.configs.AppConfig;
import com.qualario.jetblackpro.databases.sqlite.Connection;
import com.qualario.jetblackpro.listeners.SessionCheckingDownloadedListener;
import com.qualario.jetblackpro.models.loopback.Customer;
import com.qualario.jetblackpro.utils.AGStoreHandler;
import com.qualario.jetblackpro.utils.Log;
import com.qualario.jetblackpro.utils.hardware.LocaleUtil;
import com.qualario.jetblackpro.utils.sdcard.FileManager;
import com.qualario.jetblackpro.utils.text.DateUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.commons.io.FilenameUtils;

@DatabaseTable(tableName = "Session")
public class SessionModel implements Serializable{
	/**
	 * Section codes are passed as the int argument of getSessionsWithType and makeCustomSession
	 * and resolved through TypeModel.findTypeForSessionType. SessionSectionsForPurchase is also
	 * the one value for which getSessionsWithType skips ordering by title.
	 */
	public static final int SessionSectionsAvailable = 3;
	public static final int SessionSectionsQualario = 1;
	public static final int SessionSectionsSpin = 2;
	public static final int SessionSectionsCustom = 0;
	public static final int SessionSectionsForPurchase = 4;
	public static final int SessionSectionsMusic = 5;
	public static final int SessionSectionsFreeRiding = 6;
	public static final int SessionPowerBases = 7;
	public static final int SessionSupportedRide = 8;
	public static final int SessionRideTheWorld = 9;
	public static final int SessionSectionPRE = 10;
	public static final int SessionSectionSmartTrainer = 11;
	public static final int SessionSectionERG = 12;
	public static final int SessionSectionResistance = 13;

    public static final int SessionSectionSimulation = 14;

	public static final int SessionStatusAvailableForPurchase = 0;
	public static final int SessionStatusPurchased = 1;
	public static final int SessionStatusReady = 2;
	public static final int SessionStatusAll = 3;
	/**
	 * findFitnessTest joins this title with type code SessionSectionsSpin (2), the same code
	 * isFitnessTest checks.
	 */
	public static final String fitnessTestTitle = "Fitness Test";
    private static final long serialVersionUID = 6251557664350145667L;
	private static final int FAKE_ID_ADD_CUSTOM_SESSION = -1;
	private static final int FAKE_ID_IMPORT_CUSTOM_SESSION = -2;
	private static final int FAKE_ID_NAVIGATION_CUSTOM_SESSION = -3;
    private static final int FAKE_ID_PRE_STORED = -4;
    private static final int FAKE_ID_ERG_STORED = -5;
    private static final int FAKE_ID_RESISTANE_STORED = -6;
    private static final int FAKE_ID_SUBSCRIPRION_REQUIRE_SESSION = -7;

	/**
	 * With allowGeneratedIdInsert, a session whose id is already set is written with that id by
	 * createOrUpdate instead of receiving a new generated one.
	 */
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
	private int id;

	@Expose
	@DatabaseField
    @Remote
	private String demoUrl;

	@Expose
	@DatabaseField
    @Remote
	private String details;

	@Expose
	@DatabaseField
    @RemoteLanguage
	private String detailsJa;

	@Expose
	@DatabaseField
    @RemoteLanguage
	private String detailsZh;

	@Expose
	@DatabaseField
    @Remote
	private String shortDescription;

	@Expose
	@DatabaseField
    @RemoteLanguage
	private String shortDescriptionJa;

    @Expose
    @DatabaseField
    @RemoteLanguage
    private String shortDescriptionZh;

	@Expose
	@DatabaseField
    @Remote
	private String length;

	@Expose
	@DatabaseField
    @Remote
	private String localFileName;

	@DatabaseField
	private boolean isPurchased;

	@Expose
	@DatabaseField
	private boolean isRequiresPurchase;

	@Expose
	@DatabaseField
	private String title;

	@Expose
	@DatabaseField
    @RemoteLanguage
	private String titleJa;

    @Expose
    @DatabaseField
    @RemoteLanguage
    private String titleZh;

	@Expose
	@DatabaseField
    @Remote
	private String url;

	@Expose
	@DatabaseField
    @Remote
	private boolean isNew;

	@Expose
	@DatabaseField
    @Remote
	private boolean isComing;

	@Expose
	@DatabaseField
	private boolean differculty;

	@Expose
	@DatabaseField
    @Remote
	private String iapProductId;

	/**
	 * foreignAutoRefresh makes ORMLite load the referenced athlete and type rows whenever a
	 * session is queried, so getSessionType() is populated on sessions read from the database.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private AthleteModel sessionAthlete;

	@Expose
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private TypeModel sessionType;

	@Expose
	@DatabaseField
    @Remote
	private String level;

	@Expose
	@DatabaseField
    @Remote
	private boolean iap;

	@Expose
	@DatabaseField
	private String createdBy;

	/**
	 * Not persisted; callers set it on the loaded instance.
	 */
	private int section;

	/**
	 * Defaults to true for every new or reloaded instance because it is not stored.
	 */
	private boolean isAllowInCurrentSubscription = true;

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public void setRequiresPurchase(boolean isRequiresPurchase) {
		this.isRequiresPurchase = isRequiresPurchase;
	}

	public boolean isPurchased() {
		return isPurchased;
	}

	public void setPurchased(boolean isPurchased) {
		this.isPurchased = isPurchased;
	}

	public String getLocalFileName() {
		return localFileName;
	}

	public void setLocalFileName(String localFileName) {
		this.localFileName = localFileName;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The string is resolved in English regardless of device language, so the comparison in
	 * isERGDefault matches the stored English title on any locale.
	 */
	public static String getERGTitle() {
		return LocaleUtil.getStringByLocal(AppApplication.get(), R.string.erg_mode, Locale.ENGLISH);
	}

    /**
     * Same English-only lookup, compared against the title in isResistanceDefault and
     * isFreeFromQualaRio.
     */
    public static String getResistanceTitle() {
        return LocaleUtil.getStringByLocal(AppApplication.get(), R.string.resistance_mode, Locale.ENGLISH);
    }

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public boolean isComing() {
		return isComing;
	}

	public void setComing(boolean isComing) {
		this.isComing = isComing;
	}

	public boolean isDifferculty() {
		return differculty;
	}

	public void setDifferculty(boolean differculty) {
		this.differculty = differculty;
	}

	public String getIapProductId() {
		return iapProductId;
	}

	public void setIapProductId(String iapProductId) {
		this.iapProductId = iapProductId;
	}

	public AthleteModel getSessionAthlete() {
		return sessionAthlete;
	}

	public void setSessionAthlete(AthleteModel sessionAthlete) {
		this.sessionAthlete = sessionAthlete;
	}

	public TypeModel getSessionType() {
		return sessionType;
	}

	public void setSessionType(TypeModel sessionType) {
		this.sessionType = sessionType;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getDemoUrl() {
		return demoUrl;
	}

	public void setDemoUrl(String demoUrl) {
		this.demoUrl = demoUrl;
	}

	public boolean isIap() {
		return iap;
	}

	public void setIap(boolean iap) {
		this.iap = iap;
	}

	public void setDetailsJa(String detailsJa) {
		this.detailsJa = detailsJa;
	}

	public void setShortDescriptionJa(String shortDescriptionJa) {
		this.shortDescriptionJa = shortDescriptionJa;
	}

	public void setTitleJa(String titleJa) {
		this.titleJa = titleJa;
	}

    public void setDetailsZh(String detailsZh) {
        this.detailsZh = detailsZh;
    }

    public void setShortDescriptionZh(String shortDescriptionZh) {
        this.shortDescriptionZh = shortDescriptionZh;
    }

    public void setTitleZh(String titleZh) {
        this.titleZh = titleZh;
    }

    public void setAllowInCurrentSubscription(boolean allowInCurrentSubscription) {
        this.isAllowInCurrentSubscription = allowInCurrentSubscription;
    }

    public boolean isAllowInCurrentSubscription() {
        return isAllowInCurrentSubscription;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    @Override
	public String toString() {
		// Includes every field, including the nested athlete and type objects; getSessionsWithType
		// logs whole result lists through this.
		return "SessionModel{" +
				"id=" + id +
				", demoUrl='" + demoUrl + '\'' +
				", details='" + details + '\'' +
				", detailsJa='" + detailsJa + '\'' +
                ", detailsZh='" + detailsZh + '\'' +
				", shortDescription='" + shortDescription + '\'' +
				", shortDescriptionJa='" + shortDescriptionJa + '\'' +
                ", shortDescriptionZh='" + shortDescriptionZh + '\'' +
				", length='" + length + '\'' +
				", localFileName='" + localFileName + '\'' +
				", isPurchased=" + isPurchased +
				", isRequiresPurchase=" + isRequiresPurchase +
				", title='" + title + '\'' +
				", titleJa='" + titleJa + '\'' +
                ", titleZh='" + titleZh + '\'' +
				", url='" + url + '\'' +
				", isNew=" + isNew +
				", isComing=" + isComing +
				", differculty=" + differculty +
				", iapProductId='" + iapProductId + '\'' +
				", sessionAthlete=" + sessionAthlete +
				", sessionType=" + sessionType +
				", level='" + level + '\'' +
				", iap=" + iap +
				", createdBy='" + createdBy + '\'' +
                ", section=" + section +
                ", isAllowInCurrentSubscription=" + isAllowInCurrentSubscription +
				'}';
	}

	/**
	 * Converts an "H:MM:SS" length into seconds, for example "01:02:03" gives 3600 + 120 + 3 =
	 * 3723. A null or empty length returns 0, as does any string that does not split into exactly
	 * three parts, such as "45:00". A non-numeric part throws NumberFormatException.
	 */
	public long lengthAsTimeInterval() {
		if (TextUtils.isEmpty(length)) {
			return 0;
		}

		long intervalBySeconds = 0;
		String[] lengthArr = length.split(":");
		if (lengthArr.length == 3) {
			String hour = lengthArr[0];
			String minute = lengthArr[1];
			String second = lengthArr[2];
			// Parse hours
			intervalBySeconds += Integer.parseInt(hour) * 3600;
			// Minutes and seconds are added the same way; the sum is in seconds.
			intervalBySeconds += Integer.parseInt(minute) * 60;
			intervalBySeconds += Integer.parseInt(second);
		}

		return intervalBySeconds;
	}

	/**
	 * Starts the check immediately and returns the running task so the caller can keep or cancel
	 * it. The listener receives the result on the main thread in onPostExecute, and a null
	 * listener is allowed.
	 */
	public AsyncTask<Void, Void, Boolean> checkDownloaded(final SessionCheckingDownloadedListener listener) {
		AsyncTask<Void, Void, Boolean> checkDownload = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... voids) {
				// Sessions of these types need no downloaded file
				if (getSessionType().getType() == 3 || getSessionType().getType() == 4
						|| getSessionType().getType() == 10
						|| getSessionType().getType() == 11
						|| getSessionType().getType() == 12 ) {
					return true;
				}

				// A session with no file name has nothing to download and counts as ready.
				if (localFileName == null) {
					return true;
				}

				// A missing or empty local file yields size 0 and returns false before any remote
				// call is made.
				long localFileSize = FileManager.getFileSize(pathName());
				if (localFileSize == 0) {
					return false;
				}

				// The remote object is looked up by the same name as the local file, and the local
				// copy counts as complete only when the byte sizes match exactly; for example, a
				// partial download that is smaller than the remote file returns false.
				S3ClientManager s3ClientManager = S3ClientManager.getInstance();
				long remoteFileSize = s3ClientManager.getFileSize(getLocalFileName());
				if (remoteFileSize == localFileSize) {
					return true;
				} else {
					return false;
				}
			}
			@Override
			protected void onPostExecute(Boolean checked) {
				super.onPostExecute(checked);
				if (listener != null) {
					listener.onChecked(checked);
				}
			}
		};
		checkDownload.execute();
		return checkDownload;
	}


	public void deleteSessionFile() {
		// Builds the same path as pathName. A missing file makes delete() return false, which is
		// only logged.
		String filePath = String.format("%s/%s",  FileManager.documentsDirectory(), localFileName);
		File sessionFile = new File(filePath);
		boolean deleteSuccess = sessionFile.delete();
		Log.d("DeleteFile: " + deleteSuccess);
	}

	/**
	 * Runs deleteInTransaction inside an ORMLite transaction, so an exception thrown after the
	 * session row has gone rolls that deletion back as well. Any failure is printed and reported
	 * as false.
	 */
	public boolean delete() {
		Connection connection = Connection.getInstance(AppApplication.get());
		ConnectionSource connectionSource = connection.getConnectionSource();
		try {
			return TransactionManager.callInTransaction(connectionSource, new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return deleteInTransaction();
				}
			});
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Deletes the session row first, then the warm-up, the warm-down and the listed sets for the
	 * same id. Each failed step throws to abort and roll back the transaction. When no warm-up is
	 * found it returns true straight away, so warm-down and set lookups are not run. The same
	 * happens after the warm-up is deleted if no warm-down is found.
	 */
	private boolean deleteInTransaction() throws SQLException {
		Connection connection = Connection.getInstance(AppApplication.get());
		int deletedSession = connection.getSessionDao().delete(this);
		// Zero rows deleted means no row matched this id.
		if (deletedSession <= 0) {
			throw new SQLException("Delete session failed");
		}
		int sessionId = getId();
		SessionSetModel warmUp = SessionSetModel.findWarmUpModel(sessionId);
		if (warmUp == null) {
			return true;
		}
		// The boolean result is mapped to 1 or 0 so the same <= 0 check can be reused.
		deletedSession = warmUp.delete() ? 1 : 0;
		if (deletedSession <= 0) {
			throw new SQLException("Delete warm up failed");
		}
		SessionSetModel warmDown = SessionSetModel.findWarmDownModel(sessionId);
		if (warmDown == null) {
			return true;
		}
		deletedSession = warmDown.delete() ? 1 : 0;
		if (deletedSession <= 0) {
			throw new SQLException("Delete warm down failed");
		}
		List<SessionSetModel> setModelList = SessionSetModel.findListSessionSetModel(sessionId);
		for (SessionSetModel setModel : setModelList) {
			deletedSession = setModel.delete() ? 1 : 0;
			if (deletedSession <= 0) {
				throw new SQLException("Delete set failed");
			}
		}
		return true;
	}

	/**
	 * Joins the documents directory and the file name, and logs the path on every call; a null
	 * file name yields a path ending in "null".
	 */
	public String pathName() {
		String filePath = String.format("%s/%s",  FileManager.documentsDirectory(), localFileName);
		Log.d("filePath: " + filePath);
		return filePath;
	}

	/**
	 * Filters getSessionsWithType to sessions with no owner or owned by the signed-in user. With
	 * nobody signed in, only owner-less sessions are kept. It inherits the purchase write-back
	 * done by getSessionsWithType.
	 */
	public static List<SessionModel> getOwnSessionWithType(int type) {
        List<SessionModel> sessionsWithType = getSessionsWithType(type);
		Customer customer = Customer.getCurrentUser();
		List<SessionModel> ownSession = new ArrayList<>();
		for (SessionModel session : sessionsWithType) {
            if (session.createdBy == null
                    || (customer != null && session.createdBy.equals(customer.getId())) ) {
				ownSession.add(session);
			}
		}
		return ownSession;
	}

	/**
	 * Returns sessions that have an owner other than the signed-in user; with nobody signed in,
	 * every owned session is returned. Any error is printed and yields an empty list.
	 */
	public static List<SessionModel> getImportedSessions() {
		Connection connection = Connection.getInstance(AppApplication.get());
		Customer customer = Customer.getCurrentUser();
		try {
            Where where = connection.getSessionDao().queryBuilder().where().isNotNull("createdBy");
            if (customer != null) {
                where = where.and().ne("createdBy", customer.getId());
            }
            return where.query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }


	/**
	 * Resolves the section code to a TypeModel, returning an empty list if none exists, then
	 * queries sessions by the foreign key column. Results are ordered by title except for
	 * SessionSectionsForPurchase. Although it reads, it may also write: when QUALARIO_IAP is on
	 * and the store reports a title as requiring purchase, the flags are refreshed and the row is
	 * saved. A SQLException returns whatever was collected before it was thrown.
	 */
	public static List<SessionModel> getSessionsWithType(int sessionType) {
		TypeModel typeModel = TypeModel.findTypeForSessionType(sessionType);
		if (typeModel == null) {
			return new ArrayList<>();
		}
		List<SessionModel> sessionModels = new ArrayList<>();
		Connection connection = Connection.getInstance(AppApplication.get());
		try {
			QueryBuilder<SessionModel, Integer> sessionQueryBuilder =  connection.getSessionDao().queryBuilder();
			// ORMLite names a foreign column after the field plus "_id", hence "sessionType_id"
			// holding the TypeModel id.
			sessionQueryBuilder.where().eq("sessionType_id", typeModel.getId());
			if (sessionType != SessionSectionsForPurchase) {
				sessionQueryBuilder.orderBy("title", true);
			}
			List<SessionModel> sessionList = sessionQueryBuilder.query();
			Log.d("Sessions by type: " + sessionList.toString());
			for (SessionModel session : sessionList) {
				boolean requiredPurchase = false;
				if (AppConfig.QUALARIO_IAP) {
					requiredPurchase = AGStoreHandler.getInstance().requiresPurchase(session.title);
				}
				boolean isPurchased = AGStoreHandler.getInstance().isPurchased(session.title);
				// When IAP is off, requiredPurchase stays false and nothing is saved, even though
				// isPurchased was still queried.
				if (requiredPurchase) {
					if (session.isPurchased() != isPurchased) {
						session.setPurchased(isPurchased);
					}
					session.setRequiresPurchase(true);
					// save() also fills createdBy from the signed-in user when it is empty, so
					// this call can change which list getOwnSessionWithType and
					// getImportedSessions place the session in.
					session.save();
				}
				sessionModels.add(session);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return sessionModels;
	}

	/**
	 * Scans type-code-4 sessions and returns the first in resistance mode, or null if none is
	 * found.
	 */
	public static SessionModel findResistanceFreeRidingSession() {
		List<SessionModel> ergFreeRideSessions = SessionModel.getSessionsWithType(4);
		for (SessionModel session : ergFreeRideSessions) {
			if (session.isResistanceMode()) {
				return session;
			}
		}
		return null;
	}

	/**
	 * Same scan as above, returning the first session in ERG mode, or null.
	 */
	public static SessionModel findERGFreeRidingSession() {
		List<SessionModel> ergFreeRideSessions = SessionModel.getSessionsWithType(4);
		for (SessionModel session : ergFreeRideSessions) {
			if (session.isERGMode()) {
				return session;
			}
		}
		return null;
	}

	/**
	 * The root of the plist must be an array. A parse error or a different root type is caught and
	 * yields null, as does any entry whose type cannot be resolved.
	 */
	public static List<SessionModel> readSessions(int rawResId) {
		try {
			NSArray nsArray = (NSArray) PropertyListParser.parse(AppApplication.get().getResources().openRawResource(rawResId));
			NSObject[] nsObjectArr = nsArray.getArray();
			return readSessions(nsObjectArr);
		} catch (Exception exception) {
			exception.printStackTrace();
			return null;
		}
	}

	/**
	 * File-path variant of the resource reader above, with the same null-on-failure behaviour.
	 */
	public static List<SessionModel> readSessions(String filePath) {
		try {
			NSArray nsArray = (NSArray) PropertyListParser.parse(filePath);
			NSObject[] nsObjectArr = nsArray.getArray();
			return readSessions(nsObjectArr);
		} catch (Exception exception) {
			exception.printStackTrace();
			return null;
		}
	}

	/**
	 * Non-dictionary entries are skipped silently. A single entry that preloadSession rejects
	 * discards the whole result as null, which callers can tell apart from an empty list meaning
	 * no sessions.
	 */
	private static List<SessionModel> readSessions(NSObject[] objectArr) {
		List<SessionModel> sessions = new ArrayList<>();
		for (NSObject nsObject : objectArr) {
			if (nsObject instanceof NSDictionary) {
				NSDictionary rootDict = (NSDictionary) nsObject;
				SessionModel session = preloadSession(rootDict);
				if (session == null) {
                    return null;
                }
				sessions.add(session);
			}
		}
		return sessions;
	}

	/**
	 * Plist keys; translated variants are the same key with "-ja" or "-zh" appended.
	 */
	static final String TITLE = "title";
	static final String LEVEL = "level";
	static final String DETAIL = "detail";
	static final String SHORT_DESCRIPTION = "shortDescription";
	static final String LENGTH = "length";
	static final String TYPE = "type";
	static final String URL = "url";
	static final String FILENAME = "fileName";
	static final String NEW = "new";
	static final String COMING = "coming";
	static final String IAP = "iap";
	static final String IAP_ID = "iap-id";
    static final String DEMO_URL = "demoURL";

	/**
	 * Builds an unsaved session from one plist dictionary, setting only the keys that are present.
	 * Values are taken with toString(), and the new, coming and iap flags become true only when
	 * that text is exactly "true". With no type key, the session keeps a null type; an unknown
	 * type title returns null. The title is read first so the error log can name the session.
	 */
	private static SessionModel preloadSession(NSDictionary rootDict) {
        SessionModel session = new SessionModel();
        if (rootDict.containsKey(TITLE)) {
            session.setTitle(rootDict.objectForKey(TITLE).toString());
        }
        if (rootDict.containsKey(TITLE + "-ja")) {
            session.setTitleJa(rootDict.objectForKey(TITLE + "-ja").toString());
        }
        if (rootDict.containsKey(TITLE + "-zh")) {
            session.setTitleZh(rootDict.objectForKey(TITLE + "-zh").toString());
        }
        if (rootDict.containsKey(DETAIL)) {
            session.setDetails(rootDict.objectForKey(DETAIL).toString());
        }
        if (rootDict.containsKey(DETAIL + "-ja")) {
            session.setDetailsJa(rootDict.objectForKey(DETAIL + "-ja").toString());
        }
        if (rootDict.containsKey(DETAIL + "-zh")) {
            session.setDetailsZh(rootDict.objectForKey(DETAIL + "-zh").toString());
        }
        if (rootDict.containsKey(SHORT_DESCRIPTION)) {
            session.setShortDescription(rootDict.objectForKey(SHORT_DESCRIPTION).toString());

        }
        if (rootDict.containsKey(SHORT_DESCRIPTION + "-ja")) {
            session.setShortDescriptionJa(rootDict.objectForKey(SHORT_DESCRIPTION + "-ja").toString());
        }
        if (rootDict.containsKey(SHORT_DESCRIPTION + "-zh")) {
            session.setShortDescriptionZh(rootDict.objectForKey(SHORT_DESCRIPTION + "-zh").toString());
        }
        if (rootDict.containsKey(LENGTH)) {
            session.setLength(rootDict.objectForKey(LENGTH).toString());
        }
        if (rootDict.containsKey(TYPE)) {
            String typeTitle = rootDict.objectForKey(TYPE).toString();
            TypeModel type = TypeModel.findTypeForTitle(typeTitle);
            if (type == null) {
                Log.e(String.format("Session %s has type not found", session.getTitle()));
                return null;
            } else {
                session.setSessionType(type);
            }
        }
        if (rootDict.containsKey(URL)) {
            session.setUrl(rootDict.objectForKey(URL).toString());
        }
        if (rootDict.containsKey(FILENAME)) {
            session.setLocalFileName(rootDict.objectForKey(FILENAME).toString());
        }
        if (rootDict.containsKey(LEVEL)) {
            session.setLevel(rootDict.objectForKey(LEVEL).toString());
        }
        if (rootDict.containsKey(NEW)) {
            session.setNew("true".equals(rootDict.objectForKey(NEW).toString()));
        }
        if (rootDict.containsKey(COMING)) {
            session.setComing("true".equals(rootDict.objectForKey(COMING).toString()));
        }
        if (rootDict.containsKey(IAP)) {
            session.setIap("true".equals(rootDict.objectForKey(IAP).toString()));
        }
        if (rootDict.containsKey(IAP_ID)) {
            session.setIapProductId(rootDict.objectForKey(IAP_ID).toString());
        }

		return session;
	}

	/**
	 * Joins sessions to types, matching the title here and the type table's "type" code in the
	 * joined query, and returns the first match or null. A SQLException also gives null.
	 */
	public static SessionModel findSessionFromTitleAndType(String title, int typeId) {
		Connection connection = Connection.getInstance(AppApplication.get());
		try {
			QueryBuilder<SessionModel, Integer> qbSession = connection.getSessionDao().queryBuilder();
			qbSession.where().eq("title", title);
			QueryBuilder<TypeModel,Integer> qbType = connection.getTypeDao().queryBuilder();
			qbType.where().eq("type", typeId);
			PreparedQuery<SessionModel> preparedQuery = qbSession.join(qbType).prepare();
			return connection.getSessionDao().queryForFirst(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null both when no row has this id and when the query fails.
	 */
	public static SessionModel findSessionById(int sessionId) {
		Connection connection = Connection.getInstance(AppApplication.get());
		try {
			return connection.getSessionDao().queryForId(sessionId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Ownership is assigned only on a save made while signed in and while createdBy is empty, so a
	 * later save never overwrites an existing owner. createOrUpdate inserts or updates depending
	 * on whether the id already exists, and either outcome counts as success.
	 */
	public boolean save() {
		Connection connection = Connection.getInstance(AppApplication.get());
		if (createdBy == null) {
			Customer customer = Customer.getCurrentUser();
			if (customer != null) {
				createdBy = customer.getId();
			}
		}
		try {
			Dao.CreateOrUpdateStatus status = connection.getSessionDao().createOrUpdate(this);
			return status.isCreated() || status.isUpdated();
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Uses the section constant's value 2 as the raw type code in the join.
	 */
	public static SessionModel findFitnessTest() {
		return SessionModel.findSessionFromTitleAndType(fitnessTestTitle, SessionSectionsSpin);
	}

	public boolean isMusic() {
		// An empty file name short-circuits to true before the type is read; otherwise type codes
		// 3, 10, 11 and 12 count.
		return TextUtils.isEmpty(localFileName)
            || getSessionType().getType() == 3
            || getSessionType().getType() == 10
            || getSessionType().getType() == 11
            || getSessionType().getType() == 12;
	}

	public boolean isSessionSpin() {
        return getSessionType() != null
                && getSessionType().getType() == 1;
	}

	/**
	 * Swaps the last extension for "csv", for example "ride.mp3" becomes "ride.csv". A null file
	 * name stays null (removeExtension returns null), and a name that reduces to empty is returned
	 * unchanged.
	 */
	public String getFileCsv() {
		String fileCsvName = FilenameUtils.removeExtension(getLocalFileName());
		if (!TextUtils.isEmpty(fileCsvName)) {
			fileCsvName = String.format("%s.%s", fileCsvName, "csv");
		}
		return fileCsvName;
	}

	/**
	 * True for type code 3, for PRE, ERG or resistance sessions, and on any session whenever the
	 * Chinese locale is in use.
	 */
	public boolean doNotUseSessionMp3() {
		return getSessionType().getType() == 3
				|| isPRECustom() || isERGMode() || isResistanceMode() || LocaleUtil.isUseChinese();
	}

    public void mergeRemoteSession(SessionModel remoteSession) {
        Field[] remoteFields = SessionModel.class.getDeclaredFields();
        if (remoteSession.isSessionLanguage()) {
            for (Field remoteField : remoteFields) {
                if (remoteField.getAnnotation(RemoteLanguage.class) != null) {
                    try {
                        Object value = remoteField.get(remoteSession);
                        if (value != null) {
                            remoteField.set(this, value);
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            for (Field remoteField : remoteFields) {
                if (remoteField.getAnnotation(Remote.class) != null) {
                    try {
                        remoteField.set(this, remoteField.get(remoteSession));
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
	}

    public void mergePlistSession(SessionModel plistSession) {
        Field[] remoteFields = SessionModel.class.getDeclaredFields();
        for (Field remoteField : remoteFields) {
            if (remoteField.getAnnotation(Remote.class) != null) {
                try {
                    remoteField.set(this, remoteField.get(plistSession));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

	/**
	 * True when either translated title is non-empty.
	 */
	private boolean isSessionLanguage() {
		return isInputLanguage(titleJa) || isInputLanguage(titleZh);
	}

	private boolean isInputLanguage(String title) {
		return !TextUtils.isEmpty(title);
	}

	/**
	 * Japanese is checked before Chinese; an empty translation falls back to the base title.
	 */
	public String getTitleTrans() {
        if (LocaleUtil.isUseJapanese()) {
            return TextUtils.isEmpty(titleJa) ? title : titleJa;
        } else if (LocaleUtil.isUseChinese()) {
            return TextUtils.isEmpty(titleZh) ? title : titleZh;
        }
        return title;

	}

	public String getShortDescriptionTrans() {
        if (LocaleUtil.isUseJapanese()) {
            return TextUtils.isEmpty(shortDescriptionJa) ? shortDescription : shortDescriptionJa;
        } else if (LocaleUtil.isUseChinese()) {
            return TextUtils.isEmpty(shortDescriptionZh) ? shortDescription : shortDescriptionZh;
        }
        return shortDescription;
	}

	public String getDetailTrans() {
        if (LocaleUtil.isUseJapanese()) {
            return TextUtils.isEmpty(detailsJa) ? details : detailsJa;
        } else if (LocaleUtil.isUseChinese()) {
            return TextUtils.isEmpty(detailsZh) ? details : detailsZh;
        }
        return details;
	}

	/**
	 * Adds a language suffix before "csv": "ride.mp3" gives "ride-jp.csv" in Japanese,
	 * "ride-zh.csv" in Chinese, and "ride.csv" otherwise. The file suffix is "-jp" while the plist
	 * key suffix is "-ja". A null or empty base name is returned as is.
	 */
	public String getFileCsvTrans() {
		String localFileNameNoExt = FilenameUtils.removeExtension(getLocalFileName());
		if (!TextUtils.isEmpty(localFileNameNoExt)) {
			String csvName = String.format("%s.%s", localFileNameNoExt, "csv");
			String csvNameJp = String.format("%s-jp.%s", localFileNameNoExt, "csv");
			String csvNameZh = String.format("%s-zh.%s", localFileNameNoExt, "csv");
			if (LocaleUtil.isUseJapanese()) {
				return csvNameJp;
			} else if (LocaleUtil.isUseChinese()) {
				return csvNameZh;
			} else {
				return csvName;
			}
		} else {
			return localFileNameNoExt;
		}
	}

	public static boolean doNotDownloadMp3() {
		return LocaleUtil.isUseChinese();
	}

	public boolean isPRECustom() {
		return getSessionType() != null && 10 == getSessionType().getType();
	}

	public boolean isERGMode() {
		return isERGDefault() || isERGCustom();
	}

	/**
	 * Needs both the English ERG title and type code 4; custom ERG sessions use code 11 instead.
	 */
	public boolean isERGDefault() {
		return getERGTitle().equals(getTitle()) && getSessionType() != null
				&& 4 == getSessionType().getType();
	}

	public boolean isERGCustom() {
		return getSessionType() != null && 11 == getSessionType().getType();
	}

    public boolean isResistanceMode() {
        return isResistanceDefault() || isResistanceCustom();
    }

    /**
     * Same shape as isERGDefault, using the English resistance title; custom resistance sessions
     * use code 12.
     */
    public boolean isResistanceDefault() {
	    return getResistanceTitle().equals(getTitle()) && getSessionType() != null
                && 4 == getSessionType().getType();
    }

    public boolean isResistanceCustom() {
        return getSessionType() != null && 12 == getSessionType().getType();
    }

	/**
	 * Type code 3 never requires purchase. For other types, both the IAP config switch and the
	 * store handler's answer for this title must be true.
	 */
	public boolean isRequirePurchase() {
		TypeModel type = getSessionType();
		boolean notMusic = true;
		if (type != null && type.getType() == 3) {
			notMusic = false;
		}
		return AppConfig.QUALARIO_IAP && notMusic && AGStoreHandler.getInstance().requiresPurchase(getTitle());
	}

	public boolean isFitnessTest() {
		return getSessionType() != null && getSessionType().getType() == 2;
	}

	/**
	 * Covers the same codes as isMusic without its empty-file-name rule, and is null-safe on the
	 * type.
	 */
	public boolean onlyCsv() {
        return getSessionType() != null && (getSessionType().getType() == 3
				|| getSessionType().getType() == 10
				|| getSessionType().getType() == 11
				|| getSessionType().getType() == 12);
	}

	/**
	 * Default ERG and resistance sessions count as free riding. So does any session without a file
	 * that is not a PRE, ERG or resistance custom (codes 10, 11, 12); for example, a code 3
	 * session with no file returns true.
	 */
	public boolean isFreeRiding() {
		return isERGDefault() || isResistanceDefault() || (!isPRECustom() && !isERGCustom() && !isResistanceCustom() && TextUtils.isEmpty(getLocalFileName()));
	}

    /**
     * Type code 4 sessions other than the two default mode sessions, matched by English title.
     */
    public boolean isFreeFromQualaRio() {
        return getSessionType().getType() == 4
                && !getTitle().equals(getERGTitle())
                && !getTitle().equals(getResistanceTitle());
    }

	/**
	 * Builds an unsaved type-code-4 session titled after the segment; its id stays 0 until it is
	 * saved.
	 */
	public static SessionModel makeSegmentSession(SegmentExploreModel segment) {
		SessionModel session = new SessionModel();
		session.setTitle(segment.getName());
		session.setSessionType(TypeModel.findTypeForSessionType(4));
		return session;
	}

	/**
	 * Reloads the row to get a separate instance, so changing its type to code 3 leaves this
	 * object as it was; nothing is saved. If no row exists, this object is returned with its type
	 * unchanged.
	 */
	public SessionModel cloneToMusicSession() {
		SessionModel session = SessionModel.findSessionById(getId());
		if (session != null) {
			session.setSessionType(TypeModel.findTypeForSessionType(3));
		} else {
			// Else use current session
			session = this;
		}
		return session;
	}

	/**
	 * Strips only the last extension and substitutes the rest into the configured image URL
	 * pattern. A name without a dot, or an empty name, gives "".
	 */
	public String getImageUrl() {
		String localFileName = getLocalFileName();
		if (!TextUtils.isEmpty(localFileName) && localFileName.contains(".")) {
			localFileName = localFileName.substring(0, localFileName.lastIndexOf('.'));
			return String.format(AWSS3Config.IMAGE_URL, localFileName);
		}
		return "";
	}

	/**
	 * Among type-code-4 sessions, returns the first whose title is the English resistance title,
	 * or null.
	 */
	public static SessionModel getResistanceSessionDefault() {
		List<SessionModel> ergSessions = getSessionsWithType(4);
		for (SessionModel session : ergSessions) {
			if (session.isResistanceDefault()) {
				return session;
			}
		}
		return null;
	}

	/**
	 * Unsaved session of the given section; the type is null if TypeModel has no match.
	 */
	public static SessionModel makeCustomSession(int sessionType) {
		SessionModel session = new SessionModel();
		session.setSessionType(TypeModel.findTypeForSessionType(sessionType));
		return session;
	}

	/**
	 * Total = warm-up + warm-down + Σ (set time + rest time) × count, with null parts counted as
	 * 0. For example, a 300 warm-up, a 300 warm-down and one set of 60 with 30 rest repeated 4
	 * times give 600 + 360 = 960. The total is formatted into length but not saved here.
	 */
	public void calculateLengthFromSet(SessionSetModel warmUp, SessionSetModel warmDown,
			List<SessionSetModel> setModelList) {
		long calcLength = 0;
		long warmUpTime = warmUp != null ? warmUp.getSetTime() : 0;
		long warmDownTime = warmDown != null ? warmDown.getSetTime() : 0;
		calcLength += warmUpTime + warmDownTime;
		if (setModelList != null) {
            for (SessionSetModel setModel : setModelList) {
                long setTime = setModel != null ? setModel.getSetTime() * setModel.getCount() : 0;
                long restTime = setModel != null ? setModel.getRestTime() * setModel.getCount() : 0;
                calcLength += setTime + restTime;
            }
		}
		length = DateUtil.IRC_timeFormatedStringWithTimeInterval(calcLength);
	}

    /**
     * Loads the set rows stored under this id, recomputes the length and saves it, so the session
     * must already have its real id.
     */
    public void updateLengthFromSet() {
        SessionSetModel warmUp = SessionSetModel.findWarmUpModel(getId());
        SessionSetModel warmDown = SessionSetModel.findWarmDownModel(getId());
        List<SessionSetModel> list = SessionSetModel.findListSessionSetModel(getId());
        calculateLengthFromSet(warmUp, warmDown, list);
        save();
    }

	public static SessionModel makeFakeAddCustomSession() {
		SessionModel session = new SessionModel();
		session.setId(FAKE_ID_ADD_CUSTOM_SESSION);
		return session;
	}

	public boolean isFakeAddCustomSession() {
		return getId() == FAKE_ID_ADD_CUSTOM_SESSION;
	}

    public static SessionModel makeFakePREStored() {
        SessionModel session = new SessionModel();
        session.setId(FAKE_ID_PRE_STORED);
        return session;
    }

    public boolean isFakePREStored() {
        return getId() == FAKE_ID_PRE_STORED;
    }

    public static SessionModel makeFakeERGStored() {
        SessionModel session = new SessionModel();
        session.setId(FAKE_ID_ERG_STORED);
        return session;
    }

    public boolean isFakeERGStored() {
        return getId() == FAKE_ID_ERG_STORED;
    }

    public static SessionModel makeFakeResistanceStored() {
        SessionModel session = new SessionModel();
        session.setId(FAKE_ID_RESISTANE_STORED);
        return session;
    }

    public boolean isFakeResistanceStored() {
        return getId() == FAKE_ID_RESISTANE_STORED;
    }

	public static SessionModel makeFakeImportCustomSession() {
		SessionModel session = new SessionModel();
		session.setId(FAKE_ID_IMPORT_CUSTOM_SESSION);
		return session;
	}

	public boolean isFakeImportCustomSession() {
		return getId() == FAKE_ID_IMPORT_CUSTOM_SESSION;
	}

	public static SessionModel makeFakeNavigationCustomSession() {
		SessionModel session = new SessionModel();
		session.setId(FAKE_ID_NAVIGATION_CUSTOM_SESSION);
		return session;
	}

	public boolean isFakeNavigationCustomSession() {
		return getId() == FAKE_ID_NAVIGATION_CUSTOM_SESSION;
	}

	public static SessionModel makeSubscriptionRequireSession() {
		SessionModel session = new SessionModel();
		session.setId(FAKE_ID_SUBSCRIPRION_REQUIRE_SESSION);
		return session;
	}

	public boolean isSubscriptionRequireSession() {
		return getId() == FAKE_ID_SUBSCRIPRION_REQUIRE_SESSION;
	}

	/**
	 * Gathers the same three parts that delete and updateLengthFromSet use for this id and passes
	 * them to the CSV generator, with nulls passed through for missing parts.
	 */
	String getCsvFileForCustomSession() throws IOException {
		int sessionId = getId();
		SessionSetModel warmUp = SessionSetModel.findWarmUpModel(sessionId);
		SessionSetModel warmDown = SessionSetModel.findWarmDownModel(sessionId);
		List<SessionSetModel> setModelList = SessionSetModel.findListSessionSetModel(sessionId);
		return SessionSetModel.genCsvFile(warmUp, warmDown, setModelList);
	}

}
