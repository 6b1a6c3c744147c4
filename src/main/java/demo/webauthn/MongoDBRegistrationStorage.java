/*
 * Implements the Yubico WebAuthn library's CredentialRepository on top of MongoDB, and also hands
 * the rest of the program a ready handle for every collection it uses. One static MongoClient is
 * built from the MONGODB_URL environment variable when the class loads; each instance then opens
 * the database named by MONGODB_NAME and its collections from that client. The repository methods
 * query the "credentials" and "users" collections, match on base64url text and turn stored strings
 * into ByteArray through bytes(). The index methods are called separately from construction and
 * set up sort indexes and time-to-live expiry.
 */
package demo.webauthn;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mongodb.ConnectionString;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.yubico.webauthn.CredentialRepository;
import com.yubico.webauthn.RegisteredCredential;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.PublicKeyCredentialDescriptor;

import demo.webauthn.data.CredentialRegistration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDBRegistrationStorage implements CredentialRepository {
    /**
     * Guava cache keyed by string and holding sets of registrations; it keeps at most 1000 keys
     * and drops a key one day after its last read or write.
     */
    private final Cache<String, Set<CredentialRegistration>> storage = CacheBuilder.newBuilder().maximumSize(1000).expireAfterAccess(1, TimeUnit.DAYS).build();
    private static final Logger logger = LoggerFactory.getLogger(MongoDBRegistrationStorage.class);

    private final static String dbHost1 = "localhost:27017";
    private final static String dbHost2 = "localhost:27017";
    private final static String dbHost3 = "localhost:27017";
    private final static String dbHost = String.format("mongodb://%s, %s, %s/", dbHost1, dbHost2, dbHost3);
    private final static ConnectionString connectionString = new ConnectionString(dbHost);
    /**
     * Built during static initialization, so it exists before any instance field reads it at
     * mongoDatabase, and every instance shares this one client. An exception thrown here reaches
     * the caller as ExceptionInInitializerError the first time the class is used.
     */
    private static MongoClient mongoClient = MongoClients.create(System.getenv("MONGODB_URL"));

    /**
     * Durations in milliseconds, computed as int products and then widened to double: 1000 * 60 *
     * 5 = 300000 ms, which is five minutes. None of these products comes near the int limit.
     */
    public static final double SSID_INTERVAL = 1000 * 60 * 5;
    /**
     * 1000 * 60 * 3 = 180000 ms. CheckChallenges casts it back to long for the expiry on the
     * option collections.
     */
    public static final double CHALLENGE_INTERVAL = 1000 * 60 * 3;
    /**
     * 1000 * 30 = 30000 ms, thirty seconds.
     */
    public static final double EXPIRE_BUFFER = 1000 * 30;
    /**
     * 1000 * 10 * 60 = 600000 ms, ten minutes; MAX_SESSION_VALID_DURATION below is 60000 ms, one
     * minute.
     */
    public static final double MAX_VALID_DURATION = 1000 * 10 * 60;
    public static final double MAX_SESSION_VALID_DURATION = 1000 * 60;

    /**
     * Read once, at class load, from the MONGODB_NAME environment variable; mongoDatabase passes
     * it to getDatabase.
     */
    public static final String DB_NAME_FIDO = System.getenv("MONGODB_NAME");

    /**
     * Every collection field below is opened from DB_NAME_FIDO, not from this name.
     */
    public static final String DB_NAME_AUTHFI_FIDO = "authfifido";

    /**
     * MongoDB collection names are case-sensitive, so mixed-case names such as RPAllowOrigins,
     * RpSubdomainAuthCounts and subsNotify must be matched exactly by any other code that reaches
     * these collections.
     */
    public static final String COLLECTION_NAME_AUDITLOGS = "auditlogs";
    public static final String COLLECTION_NAME_AUTHLOGS = "authlogs";
    public static final String COLLECTION_NAME_CREDENTIALS = "credentials";
    public static final String COLLECTION_NAME_REGISTEROPTIONS = "registeroptions";
    public static final String COLLECTION_NAME_SESSIONIDS = "sessionids";
    public static final String COLLECTION_NAME_TOKENS = "tokens";
    public static final String COLLECTION_NAME_USERS = "users";
    public static final String COLLECTION_NAME_VERIFYOPTIONS = "verifyoptions";
    public static final String COLLECTION_NAME_HOTKEYS = "hotkeys";
    public static final String COLLECTION_NAME_APPQRCODEINFO = "appqrcodeinfo";
    public static final String COLLECTION_NAME_RELYINGPARTY = "relyingparties";
    public static final String COLLECTION_NAME_SUBSCRIPTIONLOG = "subscriptionlogs";
    public static final String COLLECTION_NAME_RPALLOWORIGINS = "RPAllowOrigins";
    public static final String COLLECTION_NAME_COMPANY = "company";
    public static final String COLLECTION_NAME_TEMP = "temp";
    public static final String COLLECTION_NAME_USTATEHISTORY = "ustatehistory";

    public static final String COLLECTION_NAME_APIKEY = "apikeys";
    public static final String COLLECTION_NAME_APILOG = "apilogs";

    public static final String COLLECTION_NAME_REPORT = "report";
    public static final String COLLECTION_NAME_STATISTICS = "statistics";

    public static final String COLLECTION_NAME_CUSTOMER_MANAGEMENT = "customer_management";
    
    public static final String COLLECTION_NAME_RP_STATISTICS = "rp_statistics";
    public static final String COLLECTION_NAME_RP_SUBDOMAIN_AUTH_COUNTS = "RpSubdomainAuthCounts";
    
    public static final String COLLECTION_NAME_INVOICE = "invoice";
    
    public static final String COLLECTION_NAME_SUBS_NOTIFY = "subsNotify";

    /**
     * Getting database and collection handles does not contact the server; MongoDB creates a
     * database or collection only when data is first written to it.
     */
    public final MongoDatabase mongoDatabase = MongoDBRegistrationStorage.mongoClient.getDatabase(DB_NAME_FIDO);
    /**
     * Each collection is exposed as a public final field typed to org.bson.Document, so callers
     * read and write untyped key/value documents and the field names come from the string
     * templates below.
     */
    public final MongoCollection<Document> auditlogs = mongoDatabase.getCollection(COLLECTION_NAME_AUDITLOGS);
    public final MongoCollection<Document> authlogs = mongoDatabase.getCollection(COLLECTION_NAME_AUTHLOGS);
    public final MongoCollection<Document> credentials = mongoDatabase.getCollection(COLLECTION_NAME_CREDENTIALS);
    public final MongoCollection<Document> registeroptions = mongoDatabase.getCollection(COLLECTION_NAME_REGISTEROPTIONS);
    public final MongoCollection<Document> sessionids = mongoDatabase.getCollection(COLLECTION_NAME_SESSIONIDS);
    public final MongoCollection<Document> tokens = mongoDatabase.getCollection(COLLECTION_NAME_TOKENS);
    public final MongoCollection<Document> users = mongoDatabase.getCollection(COLLECTION_NAME_USERS);
    public final MongoCollection<Document> verifyoptions = mongoDatabase.getCollection(COLLECTION_NAME_VERIFYOPTIONS);
    public final MongoCollection<Document> hotkeys = mongoDatabase.getCollection(COLLECTION_NAME_HOTKEYS);
    public final MongoCollection<Document> appqrcodeinfo = mongoDatabase.getCollection(COLLECTION_NAME_APPQRCODEINFO);
    public final MongoCollection<Document> relyingparty = mongoDatabase.getCollection(COLLECTION_NAME_RELYINGPARTY);
    public final MongoCollection<Document> subscriptionlog = mongoDatabase.getCollection(COLLECTION_NAME_SUBSCRIPTIONLOG);
    public final MongoCollection<Document> rpalloworigins = mongoDatabase.getCollection(COLLECTION_NAME_RPALLOWORIGINS);
    public final MongoCollection<Document> company = mongoDatabase.getCollection(COLLECTION_NAME_COMPANY);
    public final MongoCollection<Document> temp = mongoDatabase.getCollection(COLLECTION_NAME_TEMP);
    public final MongoCollection<Document> ustatehistory = mongoDatabase.getCollection(COLLECTION_NAME_USTATEHISTORY);

    public final MongoCollection<Document> apikey = mongoDatabase.getCollection(COLLECTION_NAME_APIKEY);
    public final MongoCollection<Document> apilog = mongoDatabase.getCollection(COLLECTION_NAME_APILOG);

    public final MongoCollection<Document> report = mongoDatabase.getCollection(COLLECTION_NAME_REPORT);
    public final MongoCollection<Document> statistics = mongoDatabase.getCollection(COLLECTION_NAME_STATISTICS);

    public final MongoCollection<Document> customermanagement = mongoDatabase.getCollection(COLLECTION_NAME_CUSTOMER_MANAGEMENT);
    
    public final MongoCollection<Document> rp_statistics = mongoDatabase.getCollection(COLLECTION_NAME_RP_STATISTICS);
    public final MongoCollection<Document> rp_subdomainauthcounts = mongoDatabase.getCollection(COLLECTION_NAME_RP_SUBDOMAIN_AUTH_COUNTS);
    
    public final MongoCollection<Document> invoice = mongoDatabase.getCollection(COLLECTION_NAME_INVOICE);
    
    public final MongoCollection<Document> subsNotify = mongoDatabase.getCollection(COLLECTION_NAME_SUBS_NOTIFY);

    /**
     * JSON text giving the shape of a credential document. registered() later reads id, uid and
     * publicKey as base64url strings and signCount as a number, so stored documents must keep
     * those types.
     */
    private static String Credentials = "{" +
            "\"id\":\"\", " +   /// credential identity for each register application action
            "\"uid\":\"\", " +  /// generated globally unique user identity
            "\"rpId\":\"\", " +    ///webauthn relying party identity
            "\"type\":\"\", " + /// things such as RoamingAuthenticator, PlatformAuthenticator, ...
            "\"name\":\"\", " + ///credential name
            "\"residentKey\":false, " +
            "\"publicKey\":\"\", " +
            "\"aaguid\":\"\", " +
            "\"attestationStatementSummary\":\"\", "+
            "\"signCount\":0, " +
            "\"createTime\":0, " +
            "\"updateTime\":0" +
            "}";

    /**
     * The "id" field is the one that getUserHandleForUsername and getUsernameForUserHandle both
     * match against.
     */
    private static String Users = "{" +
            "\"id\":\"\", " +   /// generated globally unique user identity
            "\"name\":\"\", " + /// user name
            "\"authority\":0, " +
            "\"rpId\":\"\", " + /// webauthn relying party identity
            "\"createTime\":0, " +
            "\"updateTime\":0, " +
            "\"state\":0, " +
            "\"seed\":\"\"" +
            "}";

    private static String Tokens = "{" +
            "\"value\":\"\", " + /// token value
            "\"uid\":\"\", " + /// user id
            "\"expires\":0" +
            "}";

    private static String RegisterOptions = "{" +
            "\"token\":\"\", " +
            "\"user\": {\"id\": \"\", \"name\": \"\"} , " + /// PublicKeyCredentialUserEntity
            "\"rp\": {\"id\": \"\", \"name\": \"\"}, " + /// PublicKeyCredentialRpEntity
            "\"authenticatorSelection\": {\"authenticatorAttachment\": \"\", \"residentKey\": \"\", \"requireResidentKey\": false, \"userVerification\": \"\"},  " + /// AuthenticatorSelectionCriteria
            "\"attestation\":\"\", " + ///enum attestation
            "\"info\":\"\", " + ///used to know which ip and port that registered this option.
            "\"expires\":0" +
            "}";

    private static String VerifyOptions = "{" +
            "\"token\":\"\", " +
            "\"rp\": {\"id\": \"\", \"name\": \"\"}, " + /// PublicKeyCredentialRpEntity
            "\"user\":\"\", " + /// PublicKeyCredentialUserEntity
            "\"registeredKeys\":\"\", " + /// Set<RegisteredKey>
            "\"userVerification\":\"\", " + ///enum UserVerificationRequirement
            "\"info\":\"\", " + ///used to know which ip and port that register this option.
            "\"expires\":0" +
            "}";


    private static String SessionIds = "{" +
            "\"id\":\"\", " + //session id
            "\"challenge\":[], " + //session challenge
            "\"expiredIn\":0, " + //used to see if the session is valid, initialized with max valid duration
            "\"uid\":\"\", " + //uid paired with session id
            "\"uname\":\"\", " + //uname paired with session id
            "\"udisplay\":\"\", " + //udisplay paired with session id
            "\"cid\":\"\", " + //corresponding credential id paired with the session when done
            "\"state\":0" +  //webauth process state
            "}";

    /**
     * Here action is a number, whereas the Auditlogs template below stores action as a string;
     * result is a boolean in both.
     */
    private static String AuthLogs = "{" +
            "\"ip\":\"\", " +
            "\"time\":0, " +
            "\"rpId\":\"\", " + ///the relyingparty id that related to the application.
            "\"cid\":\"\", " + ///related to fido's verifyoptions's uid
            "\"action\":0, " + ///related to fido's verifyoptions's action
            "\"result\":false, " + ///related to fido's verifyoptions's result
            "\"uid\":\"\", " + ///related to fido's registeroptions's uid
            "\"note\":\"\", " +
            "\"serviceURL\":\"\"" +
            "}";

    private static String Auditlogs = "{" +
            "\"ip\":\"\", " +
            "\"time\":0,  " +
            "\"rpId\":\"\", " +
            "\"company\":\"\", " +
            "\"uid\":\"\", " +
            "\"action\":\"\", " +
            "\"result\":false,  " +
            "\"note\":\"\"" +
            "}";

    /**
     * The nested hotkey object holds a numeric hotkey1 next to the string fields hotkey2 and
     * hotkey3.
     */
    private static String Hotkeys = "{" +
            "\"hotkey\": {\"hotkey1\": 0, \"hotkey2\": \"\", \"hotkey3\": \"\"}, " +
            "\"hotkeyCreateTime\":0, " +
            "\"recoverCode\":\"\", " +
            "\"recoverCodeCreateTime\":0" +
            "}";

    private static String AppQRCodeInfo = "{" +
            "\"rpId\":\"\", " +
            "\"uid\":\"\", " +
            "\"action\":\"\", " + //"enroll", "link", "add", "token", "remove", "verify", "challenge", "retrieve"
            "\"token\":\"\", " + //for add
            "\"image\":\"\", " + //for link
            "\"expires\": 0, " +
            "\"result\":\"\", " + // backend need frontend to key in, for retrieve only now
            "\"message\":\"\", " + // backend need frontend to key in
            "\"access\":\"\", " + // backend gen it and frontend read it
            "\"credential_id\":\"\"" + // backend gen it and frontend read it
            "}";

    /**
     * charge_fee and charge_currency are both numbers, while allowedPackageNames is a single
     * string rather than an array.
     */
    private static String RelyingParty = "{" +
            "\"origin\":\"\", " +
            "\"name\":\"\", " +
            "\"description\":\"\", " +
            "\"createTime\":0, " +
            "\"apiPath\":\"\", " +
            "\"updateTime\": 0, " +
            "\"state\":0, " +
            "\"trialLimit\":0, " +
            "\"company\":\"\",  " +
            "\"charge_fee\":0,  " +
            "\"charge_currency\":0,  " +
            "\"allowedKey\":0, " +
            "\"allowedPackageNames\":\"\"" +
            "}";

    private static String SubscriptionLog = "{" +
            "\"rpId\":\"\", " +
            "\"uid\":\"\", " +
            "\"begins\":0, " +
            "\"expires\":0, " +
            "\"time\":0, " +
            "\"state\": 0, " +
            "\"trialLimit\":0, " +
            "\"charge_fee\":0, " +
            "\"charge_currency\":0" +
            "}";

    private static String RPAllowOrigins = "{" +
            "\"rpId\":\"\", " +
            "\"subdomainId\":\"\", " +
            "\"subdomainName\":\"\"" +
            "}";

    /**
     * manager starts as a JSON array, so a company document can list several managers, while owner
     * is a single string.
     */
    private static String Company = "{" +
    		"\"name\":\"\", " +
    		"\"timezone\":\"\", " + 
    		"\"url\":\"\", " + 
    		"\"owner\":\"\", " + 
    		"\"manager\":[], " + 
    		"\"createTime\": 0, " +
            "\"updateTime\":0, " +
            "\"state\":0" + 
            "}";
            
    private static String Temp = "{" +
    		"\"type\":\"\", " +
    		"\"email\":\"\", " + 
    		"\"company\":\"\", " + 
    		"\"country\":\"\", " + 
    		"\"companyWebsite\":\"\", " + 
    		"\"code\": 0, " +
    		"\"expires\":0, " +
    		"\"time\":0" +
            "}";
            
    private static String UStateHistory = "{" +
    		"\"rpId\":\"\", " + 
    		"\"uid\":\"\", " +
    		"\"time\":0, " + 
    		"\"newState\":0" +
            "}";

    private static String ApiKey = "{" +
    		"\"token\":\"\", " + 
    		"\"rpId\":\"\", " +
    		"\"expires\":0, " +
    		"\"deleteAt\":0" +
            "}";
            
    /**
     * In this template time is a string, while the other log templates hold time as a number.
     */
    private static String ApiLog = "{" +
    		"\"id\":\"\", " + 
    		"\"time\":\"\", " +
    		"\"rpId\":\"\", " + 
    		"\"action\":\"\" " + 
    		"\"result\":false, " +
    		"\"note\":\"\"" +
            "}";
            
    /**
     * Field names are case-sensitive in MongoDB, so EndTime and Time must be queried with these
     * capitals, unlike beginTime.
     */
    private static String Report = "{" +
    		"\"taskId\":\"\", " + 
    		"\"rpId\":\"\", " +
    		"\"company\":\"\", " +
    		"\"reportType\":0, " +
    		"\"reportFormat\":0, " +
    		"\"data\":\"\", " + 
    		"\"result\":0, " + 
    		"\"beginTime\":0, " + 
    		"\"EndTime\":0, " + 
    		"\"Time\":0" +
            "}";
            
    private static String Statistics = "{" +
    		"\"rpId\":\"\", " +
    		"\"origin\":\"\", " + 
    		"\"state\":0, " + 
    		"\"company\":\"\", " + 
    		"\"users\":0, " + 
    		"\"keys\":0, " + 
    		"\"authentications\":0, " + 
    		"\"period\":\"\", " + 
    		"\"createdAt\":0, " + 
    		"\"time\":0, " + 
    		"\"expires\":0 " +
            "}";

    private static String CustomerManagement = "{" +
    		"\"name\":\"\", " +
    		"\"owner\":\"\", " + 
    		"\"createTime\":0, " + 
    		"\"rps\":[], " + 
    		"\"userTotal\":0, " + 
    		"\"keyTotal\":0, " + 
    		"\"authTotal\":0" + 
            "}";
    
    /**
     * One document per rpId, year and month, and done is a boolean flag; RpSubdomainAuthCounts
     * below adds url and count to the same year and month key.
     */
    private static String RpStatistics = "{" +
    		"\"rpId\":\"\", " +
    		"\"year\":0, " + 
    		"\"month\":0, " + 
    		"\"newUserSum\":0, " + 
    		"\"userSum\":0, " + 
    		"\"credentialSum\":0, " + 
    		"\"authLogSum\":0, " + 
    		"\"done\":false " +
            "}";

    private static String RpSubdomainAuthCounts = "{" +
    		"\"rpId\":\"\", " +
    		"\"year\":0, " + 
    		"\"month\":0, " + 
    		"\"url\":\"\", " + 
    		"\"count\":0 " +
            "}";
    
    /**
     * Each invoice is keyed by company, rpId, year and month and carries its own timezone string
     * next to the period bounds.
     */
    private static String Invoice = "{" +
    		"\"company\":\"\", " +
    		"\"timezone\":\"\", " + 
    		"\"rpId\":\"\", " + 
    		"\"year\":0, " + 
    		"\"month\":0, " + 
    		"\"state\":0, " + 
    		"\"beginTime\":0, " + 
    		"\"endTime\":0, " + 
    		"\"pStart\":0, " + 
    		"\"pEnd\":0, " + 
    		"\"fee\":0, " + 
    		"\"unit\":0, " + 
    		"\"usersInPeriod\":0, " + 
    		"\"usersBeforePeriod\":0, " + 
    		"\"done\":false  " +
            "}";
            
    private static String SubsNotify = "{" +
    		"\"rpId\":\"\", " +
    		"\"year\":0, " + 
    		"\"form\":0" +
            "}";

    /**
     * Builds single-field indexes on the time-like fields that listings sort or filter on. When an
     * index with the same key and options already exists, createIndex returns without building
     * another, so calling this at every start leaves one index per distinct key.
     */
    public void CreateIndex() {
        users.createIndex(Indexes.ascending("createTime"));
        users.createIndex(Indexes.descending("createTime"));
        
        ustatehistory.createIndex(Indexes.ascending("time"));
        ustatehistory.createIndex(Indexes.descending("time"));

        credentials.createIndex(Indexes.ascending("createTime"));
        credentials.createIndex(Indexes.descending("createTime"));

        company.createIndex(Indexes.ascending("createTime"));
        company.createIndex(Indexes.ascending("createTime"));

        relyingparty.createIndex(Indexes.ascending("createTime"));
        relyingparty.createIndex(Indexes.ascending("createTime"));

        relyingparty.createIndex(Indexes.ascending("updateTime"));
        relyingparty.createIndex(Indexes.descending("updateTime"));

        authlogs.createIndex(Indexes.ascending("time"));
        authlogs.createIndex(Indexes.descending("time"));

        apilog.createIndex(Indexes.ascending("time"));
        apilog.createIndex(Indexes.descending("time")); 

        auditlogs.createIndex(Indexes.ascending("time"));
        auditlogs.createIndex(Indexes.descending("time"));

        rpalloworigins.createIndex(Indexes.ascending("subdomainId"));
        
        apikey.createIndex(Indexes.descending("expires"));
        
        subscriptionlog.createIndex(Indexes.descending("time"));
    }

    public void CheckSessions() {
        return;
    }

    public void CheckChallenges() {
        // TTL index: (long) 180000.0 gives 180000 ms, so an option document is removed about three
        // minutes after its createAt value. MongoDB removes only documents whose createAt holds a
        // BSON date, and its background expiry pass runs about once a minute, so a removal can
        // come later than that. If an index on createAt already exists with a different
        // expireAfter, createIndex throws instead of changing it.
        registeroptions.createIndex(Indexes.ascending("createAt"), new IndexOptions().expireAfter((long) CHALLENGE_INTERVAL, TimeUnit.MILLISECONDS));
        verifyoptions.createIndex(Indexes.ascending("createAt"), new IndexOptions().expireAfter((long) CHALLENGE_INTERVAL, TimeUnit.MILLISECONDS));
    }

    public void CheckTokens() {
        // Same TTL mechanism on tokens, with a fixed 30-second lifetime counted from each
        // document's createAt date.
        tokens.createIndex(Indexes.ascending("createAt"), new IndexOptions().expireAfter(30L, TimeUnit.SECONDS));
    }

    /**
     * The WebAuthn library's username is the uid, and the user handle is the uid's bytes.
     */
    @Override
    public Set<PublicKeyCredentialDescriptor> getCredentialIdsForUsername(String uid) {
        // Finds every credential document whose uid equals the argument and decodes each stored
        // "id" into a descriptor. No match gives an empty set, and because the result is a
        // HashSet, two documents with the same id produce one entry.
        Set<PublicKeyCredentialDescriptor> ids = new HashSet<>();
        for (Document credential : credentials.find(Filters.eq("uid", uid))) {
            ids.add(PublicKeyCredentialDescriptor.builder().id(bytes(credential.getString("id"))).build());
        }
        return ids;
    }

    @Override
    public Optional<ByteArray> getUserHandleForUsername(String uid) {
        // The user document only proves that the uid exists; the handle returned is the uid text
        // itself, base64url-decoded. For example, uid "AQID" gives the bytes 01 02 03. A uid that
        // is not valid base64url makes bytes() throw IllegalArgumentException.
        return Optional.ofNullable(users.find(Filters.eq("id", uid)).first()).map(user -> bytes(uid));
    }

    @Override
    public Optional<String> getUsernameForUserHandle(ByteArray userHandle) {
        // The reverse of getUserHandleForUsername: the handle is re-encoded with getBase64Url,
        // which gives unpadded url-safe text, and matched against users.id. Bytes 01 02 03 become
        // "AQID", so the round trip works only when the stored uid is written in that same
        // unpadded form.
        return Optional.ofNullable(users.find(Filters.eq("id", userHandle.getBase64Url())).first()).map(user -> user.getString("id"));
    }

    @Override
    public Optional<RegisteredCredential> lookup(ByteArray credentialId, ByteArray userHandle) {
        // Both the credential id and the owner's uid must match, each compared as base64url text.
        // first() returns null when nothing matches, and ofNullable turns that null into an empty
        // Optional.
        return Optional.ofNullable(credentials.find(Filters.and(Filters.eq("id", credentialId.getBase64Url()), Filters.eq("uid", userHandle.getBase64Url()))).first()).map(MongoDBRegistrationStorage::registered);
    }

    @Override
    public Set<RegisteredCredential> lookupAll(ByteArray credentialId) {
        // Matches on credential id alone, across all users, so a result with more than one element
        // means the same id is stored under several uids; no match gives an empty set.
        Set<RegisteredCredential> found = new HashSet<>();
        for (Document credential : credentials.find(Filters.eq("id", credentialId.getBase64Url()))) {
            found.add(registered(credential));
        }
        return found;
    }

    private static RegisteredCredential registered(Document credential) {
        // Decodes id, uid and publicKey from base64url and reads signCount as a Number, so
        // Integer, Long or Double BSON values are all accepted, and longValue drops any fraction.
        // A document without signCount makes get return null, and longValue then throws
        // NullPointerException.
        return RegisteredCredential.builder()
                .credentialId(bytes(credential.getString("id")))
                .userHandle(bytes(credential.getString("uid")))
                .publicKeyCose(bytes(credential.getString("publicKey")))
                .signatureCount(credential.get("signCount", Number.class).longValue())
                .build();
    }

    /**
     * Decodes the base64url text that this storage writes; Base64.getUrlDecoder also takes it
     * without padding.
     */
    static ByteArray bytes(String base64Url) {
        // Uses the URL-safe alphabet with '-' and '_'; text containing '+' or '/' is rejected with
        // IllegalArgumentException, and a null argument throws NullPointerException.
        return new ByteArray(java.util.Base64.getUrlDecoder().decode(base64Url));
    }

    public List<CredentialRegistration> getRegistrationsByUid(String uid) {
        // Wraps each credential document with this uid in a CredentialRegistration through that
        // class's Document constructor. The query gives no sort, so the list follows the server's
        // natural order, and a uid with no credentials yields an empty list.
        List<CredentialRegistration> registrations = new ArrayList<>();
        for (Document credential : credentials.find(Filters.eq("uid", uid))) {
            registrations.add(new CredentialRegistration(credential));
        }
        return registrations;
    }
}
