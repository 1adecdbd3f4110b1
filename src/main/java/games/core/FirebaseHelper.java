/*
 * Connects the game to Firebase: it signs the player in anonymously or with a Facebook token, then
 * reads and writes that player's Firestore document under "users" keyed by the auth uid. Every
 * method returns at once, and results come back later through NativeCall broadcast events tagged
 * with GAME_EVENT_ID codes, or only as log lines. The document methods act only when a current
 * user exists, so a sign-in method has to succeed before scores, gold, friends, inbox or push data
 * can reach the document. The static retry counter is shared between synchronizeGameScores
 * callbacks and is reset by logoutAndClearData.
 */
package games.core;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.facebook.AccessToken;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.Transaction;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseHelper {
    /**
     * Log tag taken from the runtime class name, so every log line from the callbacks below
     * carries the class name.
     */
    private final String TAG = this.getClass().getSimpleName();
    static FirebaseHelper _shareInstance = null;
    /**
     * Lazily creates one shared instance on first call; there is no locking, so it relies on being
     * called from one thread.
     */
    public static FirebaseHelper getShareInstance() {
        if (_shareInstance == null) {
            _shareInstance = new FirebaseHelper();
        }
        return _shareInstance;
    }

    /**
     * Reports PARSE_INITIALIZE_SUCCESS straight away when a user is already signed in, of either
     * kind; otherwise it starts an anonymous sign-in and reports success or failure when that
     * finishes.
     */
    public void loginToParseCloud() {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser == null) {
            mAuth.signInAnonymously()
                    .addOnCompleteListener(CoreActivity.getShareInstance(), new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.PARSE_INITIALIZE_SUCCESS);
                            } else {
                                NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.PARSE_INITIALIZE_FAIL);
                            }

                        }
                    });
        }
        else {
            NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.PARSE_INITIALIZE_SUCCESS);
        }
    }

    /**
     * Logs out of Facebook, drops queued notification request ids and signs out of Firebase, so
     * the next session starts with no user and a fresh retry count.
     */
    public void logoutAndClearData() {
        FacebookHelper.getShareInstance().logOutFromFacebook();
        FacebookHelper.getShareInstance().listNotificationRequestIds.clear();
        FirebaseAuth.getInstance().signOut();
        // Resets the shared retry count so a new session gets a full set of document reads in
        // synchronizeGameScores.
        counter = 0;
    }

    /**
     * Returns the "facebook.com" provider entry of a signed-in, non-anonymous user; the provider
     * id is matched case-insensitively. Returns null when no one is signed in, when the user is
     * anonymous, or when no Facebook provider is linked.
     */
    public UserInfo getCurrentFacebookProvideData() {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null && !currentUser.isAnonymous()) {
            for (UserInfo userInfo : currentUser.getProviderData()) {
                if ("facebook.com".equalsIgnoreCase(userInfo.getProviderId())) {
                    return userInfo;
                }
            }
            return null;
        }
        else {
            return null;
        }
    }

    public void updateNewInstalledFriends(List<String> listNewIds, String strFacebookId) {
        UserInfo user = getCurrentFacebookProvideData();
        // Writes only when the signed-in Facebook account is the one the friend ids belong to; the
        // uid match ignores case.
        if (user != null && user.getUid().equalsIgnoreCase(strFacebookId)) {
            FirebaseFirestore database = FirebaseFirestore.getInstance();
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            FirebaseUser currentUser = mAuth.getCurrentUser();
            final DocumentReference userRef = database.collection("users").document(currentUser.getUid());


            // Each friend id becomes a key mapped to true. For example, ["a","b"] becomes {a:true,
            // b:true}, so a repeated id collapses into one key.
            Map<String, Object> listFriendDics = new HashMap<String, Object>();
            for (String strFriendId : listNewIds) {
                listFriendDics.put(strFriendId, true);
            }

            Map<String, Object> dataDicts = new HashMap<String, Object>();
            dataDicts.put("listFriends", listFriendDics);

            // A merge write leaves the other fields of the document alone, and the nested
            // listFriends map is merged too, so friends stored earlier stay while new ids are
            // added.
            userRef.set(dataDicts, SetOptions.merge())
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            Log.d(TAG, "DocumentSnapshot successfully written!");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d(TAG, "Error writing document: " + e.getLocalizedMessage());
                        }
                    });
        }
    }

    /**
     * Drains the request ids queued in FacebookHelper first, and does so even for anonymous users.
     * For a Facebook user it then pulls the ids stored on the document, processes them and empties
     * the stored list.
     */
    public void getOnlineInbox() {
        if (FacebookHelper.getShareInstance().listNotificationRequestIds.size() > 0) {
            FacebookHelper.getShareInstance().processInboxRequestIds(FacebookHelper.getShareInstance().listNotificationRequestIds);
            // The queue is cleared after processing so the same ids are not handled again on the
            // next call.
            FacebookHelper.getShareInstance().listNotificationRequestIds.clear();
        }

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null && !currentUser.isAnonymous()) {

            FirebaseFirestore database = FirebaseFirestore.getInstance();
            final DocumentReference userRef = database.collection("users").document(currentUser.getUid());
            userRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document != null && document.exists()) {
                            // The field is read as a list of strings; a missing field gives null
                            // and skips processing.
                            List<String> listRequestIds = (List<String>) document.getData().get("listRequestIds");
                            if (listRequestIds != null && listRequestIds.size() > 0) {
                                FacebookHelper.getShareInstance().processInboxRequestIds(listRequestIds);
                                // The stored list is emptied only after the ids were handed over,
                                // so a request is processed once. The write runs after the read,
                                // not in a transaction, so ids added between the two steps are
                                // overwritten too.
                                userRef.update("listRequestIds", new ArrayList<String>())
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                Log.d(TAG, "DocumentSnapshot successfully written!");
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                Log.d(TAG, "Error writing document: " + e.getLocalizedMessage());
                                            }
                                        });
                            }
                        } else {
                            Log.d(TAG, "No such document");
                        }
                    } else {
                        Log.d(TAG, "get failed with ", task.getException());
                    }
                }
            });
        }
    }

    /**
     * Signs in to Firebase with the current Facebook access token and reuses the PARSE_INITIALIZE
     * events to report the result. Without a token it reports failure at once.
     */
    public void signUpNewAccountForCurrentFacebookUser(String strFacebookId, String strFacebookName, String strEmail, String strAvatarUrl) {
        if (AccessToken.getCurrentAccessToken() != null) {
            AuthCredential credential = FacebookAuthProvider.getCredential(AccessToken.getCurrentAccessToken().getToken());
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            // Signing in with a credential replaces the current Firebase user, including an
            // anonymous one, with the Facebook-linked account.
            mAuth.signInWithCredential(credential)
                    .addOnCompleteListener(CoreActivity.getShareInstance(), new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                Log.d(TAG, "signInWithCredential:success");
                                NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.PARSE_INITIALIZE_SUCCESS);
                            } else {
                                Log.w(TAG, "signInWithCredential:failure", task.getException());
                                NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.PARSE_INITIALIZE_FAIL);
                            }
                        }
                    });
        }
        else {
            NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.PARSE_INITIALIZE_FAIL);
        }
    }


    // Number of retries while the user document is not there yet
    static private int counter = 0;
    /**
     * Reads the user's document and sends its whole content as JSON with
     * PARSE_SUCCESS_GET_GAME_INFO. While the document is missing it re-reads every 5 seconds;
     * after the third missing read it signs out and reports PARSE_INITIALIZE_FAIL.
     */
    public void synchronizeGameScores() {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        final FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            FirebaseFirestore database = FirebaseFirestore.getInstance();
            final DocumentReference userRef = database.collection("users").document(currentUser.getUid());

            userRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document != null && document.exists()) {
                            // A found document resets the shared counter so later missing reads
                            // start counting from zero again.
                            counter = 0;
                            Map<String, Object> dictData = new HashMap<String, Object>(document.getData());
                            // The uid is added to the copy so the game receives it alongside the
                            // stored fields; the document itself is not changed.
                            dictData.put("userId", currentUser.getUid());
                            Gson gson = new Gson();
                            String strUserInfo = gson.toJson(dictData);
                            NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.PARSE_SUCCESS_GET_GAME_INFO, strUserInfo);
                        }
                        else {
                            // Counting runs 1, then 2 (both below 3, so each schedules a retry),
                            // then 3, which ends the retries. That makes at most three reads
                            // spaced 5 seconds apart.
                            counter++;
                            if (counter < 3) {
                                // The Handler is bound to the looper of the thread running this
                                // callback, so the retry runs on that same thread.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronizeGameScores();
                                    }
                                }, 5000);
                            }
                            else {
                                counter = 0;
                                Log.d(TAG, "Document does not exist");
                                FirebaseAuth.getInstance().signOut();
                                NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.PARSE_INITIALIZE_FAIL);
                            }
                        }
                    }
                    else {
                        // A failed read ends the cycle at once without retrying and resets the
                        // counter for the next attempt.
                        counter = 0;
                        Log.d(TAG, "get failed with ", task.getException());
                        NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.PARSE_INITIALIZE_FAIL);
                    }
                }
            });

        }
    }

    /**
     * Merges level results level by level, keeping the higher star count and the higher score from
     * the local data and the document. It writes the merged lists back only when anything differs,
     * and sends them to the game only when the document held something better.
     */
    public void mergeToGetHighestScoreForUser(final Map<String, Object> localDataDict) {
        final FirebaseAuth mAuth = FirebaseAuth.getInstance();
        final FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            FirebaseFirestore database = FirebaseFirestore.getInstance();
            final DocumentReference userRef = database.collection("users").document(currentUser.getUid());
            userRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document != null && document.exists()) {
                            Map<String, Object> latestUserDict = new HashMap<String, Object>(document.getData());
                            // Firestore gives whole numbers as Long, while the local map, parsed
                            // from JSON by Gson, holds them as Double. That is why the two sides
                            // are cast to different element types and compared through intValue.
                            List<Long> listOnlineScores = (List<Long>) ((Map<String, Object>) document.getData().get("gameInfo")).get("scores");
                            List<Long> listOnlineStars = (List<Long>) ((Map<String, Object>) document.getData().get("gameInfo")).get("stars");
                            List<Double> listLocalScores = (List<Double>) ((Map<String, Object>) localDataDict.get("gameInfo")).get("scores");
                            List<Double> listLocalStars = (List<Double>) ((Map<String, Object>) localDataDict.get("gameInfo")).get("stars");
                            int localScoreLength = listLocalScores.size();
                            int onlineScoreLength = listOnlineScores.size();
                            // Index i stands for level i+1. The merged lists cover the longer of
                            // the two histories, so levels played on only one side are kept.
                            int maxLength = Math.max(localScoreLength, onlineScoreLength);
                            List<Integer> listStars = new ArrayList<>();
                            List<Integer> listScores = new ArrayList<>();
                            boolean isOnlineBestThanLocal = false;
                            // A longer online history alone counts as online being better, since
                            // the game lacks those levels.
                            if (onlineScoreLength > localScoreLength) {
                                isOnlineBestThanLocal = true;
                            }
                            // A difference in length already forces a write, even when every
                            // shared index is equal.
                            boolean isChange = localScoreLength != onlineScoreLength;
                            for (int i = 0; i < maxLength; i++) {
                                int bestStar = 0;
                                int bestScore = 0;
                                if (localScoreLength > i) {
                                    bestStar = listLocalStars.get(i).intValue();
                                    bestScore = listLocalScores.get(i).intValue();
                                }
                                if (onlineScoreLength > i) {
                                    int onlineStar = listOnlineStars.get(i).intValue();
                                    int onlineScore= listOnlineScores.get(i).intValue();

                                    // Worked case: local stars [3,2] and scores [100,200], online
                                    // stars [2] and scores [150]. At i=0, 150>100 marks online as
                                    // better; stars become max(3,2)=3 and the score becomes 150.
                                    // At i=1 the local pair 2/200 is kept. The result is stars
                                    // [3,2], scores [150,200] and level 3.
                                    if (onlineStar > bestStar || onlineScore > bestScore){
                                        isOnlineBestThanLocal = true;
                                    }
                                    // Stars and scores are maxed on their own, so a merged level
                                    // can pair the star count from one side with the score from
                                    // the other.
                                    if (onlineStar != bestStar) {
                                        bestStar = Math.max(bestStar, onlineStar);
                                        isChange = true;
                                    }
                                    if (onlineScore != bestScore) {
                                        bestScore = Math.max(bestScore, onlineScore);
                                        isChange = true;
                                    }
                                }
                                listStars.add(bestStar);
                                listScores.add(bestScore);
                            }

                            if (isChange) {
                                Map<String, Object> updateDictData = new HashMap<String, Object>();
                                // The dotted keys update only those nested fields inside gameInfo
                                // and leave its other entries, such as gold, unchanged.
                                updateDictData.put("gameInfo.stars", listStars);
                                updateDictData.put("gameInfo.scores", listScores);
                                // The level stored is the next level to play, one past the number
                                // of levels that have results, which matches how getChapter counts
                                // levels.
                                updateDictData.put("level", maxLength + 1);
                                int currentChapter = getChapter(listStars);
                                updateDictData.put("chapter", currentChapter);

                                userRef.update(updateDictData)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                Log.d(TAG, "DocumentSnapshot successfully written!");
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                Log.d(TAG, "Error writing document: " + e.getLocalizedMessage());
                                            }
                                        });

                                // The game is told only when the document had better data; when
                                // the local data was already the best, the write goes out but no
                                // event is sent back.
                                if (isOnlineBestThanLocal) {
                                    // The merged values are also put into the copy of the document
                                    // read earlier, so the JSON sent to the game shows the written
                                    // state without a second read.
                                    latestUserDict.put("level", maxLength + 1);
                                    latestUserDict.put("chapter", currentChapter);
                                    ((Map<String, Object>) latestUserDict.get("gameInfo")).put("stars", listStars);
                                    ((Map<String, Object>) latestUserDict.get("gameInfo")).put("scores", listScores);
                                    Gson gson = new Gson();
                                    String strLatestInfo = gson.toJson(latestUserDict);
                                    NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.ON_PARSE_SYNCHRONIZED_SCORES, strLatestInfo);
                                }
                            }
                        }
                    }
                }
            });

        }
    }

    // Chapter of the next level; a finished chapter unlocks the next one only with enough stars
    private int getChapter(List<Integer> listStars) {
        // One chapter's inclusive level range and the stars needed over that range to unlock the
        // next chapter.
        class CHAPTER_INFO {
            public int chapter;
            public int minLevel;
            int maxLevel;
            int requireStar;

            public CHAPTER_INFO(int nChapter, int nMinLevel, int nMaxLevel, int nRequireStar) {
                this.chapter = nChapter;
                this.minLevel = nMinLevel;
                this.maxLevel = nMaxLevel;
                this.requireStar = nRequireStar;
            }
        }

        // The table is checked in order, and each chapter's range starts right after the previous
        // one ends.
        List <CHAPTER_INFO> listChapterInfos = Arrays.asList(
                new CHAPTER_INFO(1, 1, 22, 50),
                new CHAPTER_INFO(2, 23, 51, 70),
                new CHAPTER_INFO(3, 52, 80, 75),
                new CHAPTER_INFO(4, 81, 104, 65),
        new CHAPTER_INFO(5, 105, 127, 60));
        int chapter = 1;

        // The level being looked up is the next one to play. For example, 22 star entries give
        // level 23.
        int level = listStars.size() + 1;
        int totalChapter = listChapterInfos.size();
        for (int i = 0; i < totalChapter; i++) {
            CHAPTER_INFO chapterInfo = listChapterInfos.get(i);
            // Levels inside a range, such as level 11 from 10 entries, give that chapter directly.
            if (level >= chapterInfo.minLevel && level <= chapterInfo.maxLevel) {
                chapter = chapterInfo.chapter;
                break;
            }
            // Just past the end of a chapter, its stars decide. With 22 entries, level 23 is
            // outside chapter 1 but 22 is its max, so levels 1 to 22 are summed: 50 or more gives
            // chapter 2, less keeps chapter 1. Chapter 1 is tested before chapter 2, so this rule
            // takes precedence over level 23 being in chapter 2's range.
            if (level - 1 == chapterInfo.maxLevel) {
                int totalStars = 0;
                for (int j = chapterInfo.minLevel; j <= chapterInfo.maxLevel; j++) {
                    // List index j-1 holds the stars of level j.
                    totalStars += listStars.get(j - 1);
                }
                if (totalStars >= chapterInfo.requireStar) {
                    chapter = chapterInfo.chapter + 1;
                }
                else {
                    chapter = chapterInfo.chapter;
                }
                break;
            }
        }

        // Levels past the last chapter's end plus one match no entry and return the initial value
        // of 1.
        return chapter;
    }

    /**
     * Deducts gold inside a Firestore transaction and reports the remaining amount, or reports
     * CONSUME_GEM_FAILED when gold is short, the read fails or the transaction fails.
     */
    public void consumeGem(final int requireGem) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            FirebaseFirestore database = FirebaseFirestore.getInstance();
            final DocumentReference userRef = database.collection("users").document(currentUser.getUid());

            // Firestore may run this function more than once when the document changes during the
            // transaction, so it reads and decides afresh on each run.
            database.runTransaction(new Transaction.Function<Integer>() {
                @Override
                public Integer apply(Transaction transaction) throws FirebaseFirestoreException {
                    DocumentSnapshot snapshot = transaction.get(userRef);
                    Integer oldGold = null;
                    try {
                        // A missing document, gameInfo map or gold field throws inside the try,
                        // and the function returns null, which is reported as a failure.
                        oldGold = ((Long) (((Map<String, Object>) snapshot.getData().get("gameInfo")).get("gold"))).intValue();
                        // When gold is short nothing is written, but the negative difference is
                        // still returned. For example, 5 gold with 8 required returns -3.
                        if (oldGold >= requireGem) {
                            Map<String, Object> updatedData = new HashMap<String, Object>();
                            updatedData.put("gameInfo.gold", oldGold - requireGem);
                            transaction.update(userRef, updatedData);
                        }
                        // A negative result means there was not enough gold
                        return new Integer(oldGold - requireGem);
                    } catch (Exception ex) {
                        Log.d(TAG, ex.getMessage());
                    }

                    return null;
                }
            }).addOnSuccessListener(new OnSuccessListener<Integer>() {
                @Override
                public void onSuccess(Integer result) {
                    Log.d(TAG, "Transaction success: " + result);
                    if (result == null || result < 0) {
                        NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.CONSUME_GEM_FAILED);
                    }
                    else {
                        // The remaining gold is sent to the game as a decimal string.
                        NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.CONSUME_GEM_SUCCESS, String.format("%d", result));
                    }
                }
            })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.w(TAG, "Transaction failure.", e);
                            NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.CONSUME_GEM_FAILED);
                        }
                    });
        }
    }

    /**
     * Adds purchased gold in a transaction and reports the new total with PURCHASE_SUCCESSED. If
     * the transaction fails it tries again once with a plain read followed by an update.
     */
    public void purchaseSuccess(final int addGem) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            FirebaseFirestore database = FirebaseFirestore.getInstance();
            final DocumentReference userRef = database.collection("users").document(currentUser.getUid());

            database.runTransaction(new Transaction.Function<Integer>() {
                @Override
                public Integer apply(Transaction transaction) throws FirebaseFirestoreException {
                    DocumentSnapshot snapshot = transaction.get(userRef);
                    // Unlike consumeGem there is no try here, so a missing gold field throws and
                    // the transaction fails, which leads to the fallback.
                    Integer oldGold = ((Long)(((Map<String, Object>) snapshot.getData().get("gameInfo")).get("gold"))).intValue();
                    Map<String, Object> updatedData = new HashMap<String, Object>();
                    updatedData.put("gameInfo.gold", oldGold + addGem);
                    transaction.update(userRef, updatedData);

                    return new Integer(oldGold + addGem);
                }
            }).addOnSuccessListener(new OnSuccessListener<Integer>() {
                @Override
                public void onSuccess(Integer result) {
                    Log.d(TAG, "Transaction success: " + result);
                    NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.PURCHASE_SUCCESSED, String.format("%d", result));
                }
            })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.w(TAG, "Transaction failure.", e);
                            // Fall back to a plain read and update
                            userRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                    if (task.isSuccessful()) {
                                        DocumentSnapshot document = task.getResult();
                                        if (document != null && document.exists()) {
                                            final Integer oldGold = ((Long)((Map<String, Object>) document.getData().get("gameInfo")).get("gold")).intValue();
                                            // The total is worked out from the value just read.
                                            // For example, 40 gold plus 25 purchased writes and
                                            // reports 65.
                                            final Integer remainGem = oldGold + addGem;
                                            Map<String, Object> updatedData = new HashMap<String, Object>();
                                            updatedData.put("gameInfo.gold", remainGem);
                                            userRef.update(updatedData)
                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            Log.d(TAG, "DocumentSnapshot successfully written!");
                                                            NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.PURCHASE_SUCCESSED, String.format("%d", remainGem));
                                                        }
                                                    })
                                                    .addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(@NonNull Exception e) {
                                                            Log.d(TAG, "Error writing document: " + e.getLocalizedMessage());
                                                            NativeCall.runSendBroadCastGameEvent(GAME_EVENT_ID.PURCHASE_FAILED);
                                                        }
                                                    });
                                        }
                                    }
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Brings the device list on the user's document in line with this device's push token and
     * language, taken from a JSON string with keys token, deviceId and language. Only signed-in,
     * non-anonymous users are updated.
     */
    public void updatePushInfoForUser(String strData) {
        Gson gson = new Gson();
        // Gson parses the JSON object into a map whose string values are cast below; a missing key
        // gives null.
        Map<String, Object> localDataDict = gson.fromJson(strData, Map.class);
        String localToken = (String)localDataDict.get("token");
        String localDeviceId = (String)localDataDict.get("deviceId");
        String localLanguage = (String)localDataDict.get("language");

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null && !currentUser.isAnonymous()) {
            FirebaseFirestore database = FirebaseFirestore.getInstance();
            final DocumentReference userRef = database.collection("users").document(currentUser.getUid());
            userRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document != null && document.exists()) {
                            // The stored devices are copied into a new list, so changes are made
                            // here and then written back as one whole list.
                            List<Map<String, Object>> listDevices = new ArrayList<>();
                            if (document.getData().get("listDevices") != null) {
                                listDevices.addAll((List<Map<String, Object>>) (document.getData().get("listDevices")));
                            }

                            boolean isFound = false;
                            boolean isNeedUpdate = false;
                            for (Map<String, Object> deviceDict : listDevices) {
                                // Devices are matched on UID without regard to case, and only the
                                // first match is looked at.
                                if (localDeviceId.equalsIgnoreCase((String)(deviceDict.get("UID")))) {
                                    isFound = true;
                                    String strOnlineToken = (String)deviceDict.get("pushToken");
                                    String strOnlineLanguage = (String) deviceDict.get("language");
                                    // Token and language each count as changed when exactly one
                                    // side is null or the two differ ignoring case. When both are
                                    // null, that value counts as unchanged.
                                    if ((localToken == null && strOnlineToken != null) ||
                                            (localToken != null && strOnlineToken == null) ||
                                            (localToken != null && ! localToken.equalsIgnoreCase(strOnlineToken)) ||
                                            (localLanguage == null && strOnlineLanguage != null) ||
                                            (localLanguage != null && strOnlineLanguage == null) ||
                                            (localLanguage != null && ! localLanguage.equalsIgnoreCase(strOnlineLanguage))) {
                                        isNeedUpdate = true;
                                        // The stale entry is removed and a new one is added at the
                                        // end, so the device's position in the list changes. The
                                        // loop breaks straight after, so the list is not iterated
                                        // again after being modified.
                                        listDevices.remove(deviceDict);
                                        Map<String, Object> updateMap = new HashMap<>();
                                        updateMap.put("UID", localDeviceId);
                                        updateMap.put("pushToken", localToken);
                                        updateMap.put("language", localLanguage);
                                        listDevices.add(updateMap);
                                    }
                                    break;
                                }
                            }

                            // An unknown device is appended with its current token and language.
                            if (!isFound) {
                                isNeedUpdate = true;
                                Map<String, Object> updateMap = new HashMap<>();
                                updateMap.put("UID", localDeviceId);
                                updateMap.put("pushToken", localToken);
                                updateMap.put("language", localLanguage);
                                listDevices.add(updateMap);
                            }

                            // The list is written only when an entry was replaced or added, which
                            // avoids a write when nothing changed.
                            if (isNeedUpdate) {
                                userRef.update("listDevices", listDevices)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                Log.d(TAG, "DocumentSnapshot successfully written!");
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                Log.d(TAG, "Error writing document: " + e.getLocalizedMessage());
                                            }
                                        });
                            }
                        }
                    }
                }
            });
        }
    }
}
