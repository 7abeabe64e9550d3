package com.tordenex.main.user;

import android.util.Log;

import com.taldatra.dialog.LoadingDialog;
import com.taldatra.event.DataEvent;
import com.taldatra.http.HttpClient2;
import com.taldatra.util.AppUtils;
import com.taldatra.util.DownloadManager2;
import com.taldatra.util.EncryptedBookReader;
import com.tordenex.bookmark.Bookmark;
import com.tordenex.bookshelf.BookshelfAsyncTask;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.License;
import com.tordenex.bookshelf.model.Subscription;
import com.tordenex.download.proxy.BookDownloadProxy;
import com.tordenex.main.AppState;
import com.tordenex.main.OpenPageDatabase;
import com.tordenex.main.config.ApiUrls;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.tracking.Constants;
import com.tordenex.tracking.FileUtils;
import com.tordenex.tracking.StoragePaths;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookshelfPresenter extends org.a.a.a.c.e.a_2 implements Observer, org.a.a.a.b.h {

    /**
     * Master list of every book on the shelf; the per-type lists are subsets built from it by
     * filterBooksByType, and lookups by id or ISBN scan it in order.
     */
    private ArrayList<Book> books = new ArrayList();
    private OpenPageDatabase db;
    private Book currentBook;
    /**
     * Set when the database reported no book detail and fetchBookDetail was started; reported once
     * in the BOOKDETAIL_FETCHED status object and then cleared.
     */
    private Boolean fetchedFromServer = false;
    /**
     * Raised whenever annotations change and lowered after a full bookmark replace; it is passed
     * to db.saveBookmark and gates getBookmarksJson.
     */
    private Boolean bookmarksEnabled = false;
    private DownloadManager2 downloadManager;
    private StoragePaths sp = null;
    private JSONObject payload = null;
    /**
     * Null until applyMemberships or addMembershipObject creates it; groupBooksByType does nothing
     * while it is null.
     */
    private ArrayList<License> memberships = null;
    /**
     * Per-type views of books, each null until groupBooksByType meets a license of that type; a
     * non-empty search replaces them with filtered copies.
     */
    private ArrayList<Book> portalBooks = null;
    private ArrayList<Book> libraryBooks = null;
    private ArrayList<Book> organizationBooks = null;
    private ArrayList<Book> readerBooks = null;
    private Account user = null;
    private String searchQuery = "";
    /**
     * Set when the search query is cleared, so the next applyUpdatedBookshelf regroups even if the
     * server sent no books.
     */
    private Boolean refreshNeeded = false;
    /**
     * Index of the last entry in libraryBooks, which is the placeholder appended by
     * groupBooksByType.
     */
    private int lastIndex = 0;
    /**
     * Passed unchanged to the database and Book when enrichment data is saved or loaded.
     */
    private boolean flushBookData = false;
    private org.a.a.a.c.b.a_2 facade;
    private ArrayList<JSONObject> jsonbooks;
    /**
     * Book ids of the current plan, stored as strings; while both fromPlan and fromStudent are
     * true, filterBooksByType keeps only books listed here.
     */
    private ArrayList<String> planBooks = new ArrayList();
    private boolean fromPlan = false;
    private boolean fromStudent = false;
    private String plan_id = "";
    private String subjectname = "";
    /**
     * Set only inside loadBookFiles; loadTocData, loadQuizData and loadEnrichments read through
     * it, so they are only valid while that method holds it open.
     */
    private EncryptedBookReader unzipper;
    private Boolean isFromRedeem = Boolean.valueOf(false);
    /**
     * Names searched by hasMembershipType to decide whether the portal and library default
     * memberships are added.
     */
    private String[] membershipArr;
    /**
     * When false, updateMemberships adds no default memberships and hasReaderBooks may report
     * true.
     */
    private Boolean membershipEnabler = Boolean.valueOf(true);
    /**
     * Membership type of the group currently being sorted; sortByTimestamp sets it before each
     * sort so its comparator looks up the subscription of that type.
     */
    private String sortGroup;

    /**
     * Only the storage paths, the JSON row list and the facade are set here; the database and
     * download manager come later from b(String).
     */
    public BookshelfPresenter(String name) {
        super(name);
        this.sp = StoragePaths.getInstance();
        this.jsonbooks = new ArrayList();
        this.facade = OpenPageFacade.getInstance();
    }

    @Override
    public void a(String name) {
        this.f_2 = name;
    }

    public void setFlushDataFlag(boolean val) {
        this.flushBookData = val;
    }

    public ArrayList<Book> getBooks() {
        return this.books;
    }

    /**
     * Builds a new JSONObject from the current per-type lists on every call, so it reflects
     * grouping and search filtering at that moment.
     */
    public JSONObject getBookshelfJson() {
        return buildBookshelfJson();
    }

    /**
     * The cached currentBook is reused only when its id equals bookId exactly; otherwise the
     * case-insensitive lookup replaces it, and when its download status is 1 the TOC is
     * force-reloaded and enrichments and quiz data are read from the local book file.
     */
    public void openBook(String bookId) {
        if (this.currentBook == null || !this.currentBook.getId().equals(bookId)) {
            this.currentBook = findBookById(bookId);
        }
        if (this.currentBook.getDownloadStatus() == 1) {
            loadBookFiles(this.currentBook, "all", Boolean.valueOf(true));
        }
    }

    public void setCurrentBook(Book book) {
        this.currentBook = book;
    }

    /**
     * Only role "3" changes AppState.accessToken: with no book id the current book's first
     * subscription is used, otherwise the one findSubscription returns. For example, a
     * subscription whose access level is "INSTRUCTOR" stores "2", and any other access level
     * stores "1".
     */
    public void updateUserRole(String bookId) {
        UserProxy userProxy = (UserProxy) this.facade.k("USER_PROXY");
        Account userData = userProxy.getUserInfo();
        String role = userData.getRole();
        if (role.equals("3")) {
            String userType;
            Subscription subscription;
            if (bookId == null || bookId.equals("")) {
                subscription = (Subscription) this.currentBook.getSubscriptions().get(0);
            } else {
                subscription = this.currentBook.findSubscription(bookId);
            }
            userType = subscription.getAccessLevel();
            if (userType.equals("INSTRUCTOR")) {
                userType = "2";
            } else {
                userType = "1";
            }
            AppState.accessToken = userType;
        }
    }

    /**
     * The network fetch happens only when the download status is neither 1 nor 2, fromCache is
     * true and the TOC is still empty; in every other case TOC_DATA_FETCHED goes straight to v.
     */
    public void loadTableOfContents(Boolean fromCache, boolean resource) {
        Book book = getCurrentBook();
        if (book.getDownloadStatus() != 2 && book.getDownloadStatus() != 1 && fromCache.booleanValue() && book.getTocEntries().size() < 1) {
            String packageDocPath = book.getPackageDocPath();
            // Keeps the directory part of the package path: "OEBPS/content.opf" becomes "OEBPS/",
            // the appended "/TOCData.json" gives "OEBPS//TOCData.json", and replace collapses it
            // to "OEBPS/TOCData.json". The replace runs before srcUrl is prefixed, so the "//" of
            // the URL scheme is not touched.
            if (packageDocPath.contains("/")) {
                packageDocPath = packageDocPath.substring(0, packageDocPath.lastIndexOf('/') + 1);
            }
            fetchTOCDataFromServer(book.getSrcUrl() + (packageDocPath + "/TOCData.json").replace("//", "/"), book.getId(), resource);
            return;
        }
        this.v("TOC_DATA_FETCHED");
    }

    /**
     * Downloads the TOC JSON for the current book on a background thread; bookId and resource are
     * captured but the result is always applied to getCurrentBook() when the task finishes.
     */
    private void fetchTOCDataFromServer(final String url, final String bookId, final boolean resource) {
        new BookshelfAsyncTask() {
            // the raw task callbacks hand over to the typed handlers below
            @Override
            protected Object doInBackground(Object[] params) {
                return doRequest((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onPostExecute((String) result);
            }

            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                Log.d("JSLogs", "fetchTOCDataFromServer");
                // A null or empty body, including the empty string doRequest returns after an
                // IOException, skips parsing; TOC_DATA_FETCHED is still handed to v at the end in
                // every case.
                if (result != null && !result.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A body that parses as a JSON object is only checked for an error key and
                        // is otherwise left unused.
                        if (jsonObject.has("error")) {
                            String errorObj = jsonObject.optString("error");
                            BookshelfPresenter.this.facade.a("INITIALIZE_EXCEPTION_HANLDER", errorObj, jsonObject.optString("message"));
                        }
                    } catch (JSONException e2) {
                        // not a JSON object, so the response is the TOC data itself
                        BookshelfPresenter.this.getCurrentBook().loadToc(result);
                    }
                }
                BookshelfPresenter.this.v("TOC_DATA_FETCHED");
            }

            // Runs on the background thread and returns the whole body; readLine strips line
            // terminators, so the lines are joined without breaks.
            protected String doRequest(Void... v) {
                String jsonData = "";
                HttpURLConnection urlConnection = null;
                BufferedReader in = null;
                try {
                    urlConnection = (HttpURLConnection) new URL(url).openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty(Constants.refererHeader, "http://reader.example/");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()), 8192);
                    while (true) {
                        String line = in.readLine();
                        if (line == null) {
                            break;
                        }
                        jsonData = jsonData + line;
                    }
                    in.close();
                    return jsonData;
                } catch (IOException e) {
                    e.printStackTrace();
                    jsonData = "";
                } finally {
                    // The reader is closed quietly and the connection disconnected on both the
                    // success and the failure path.
                    FileUtils.closeQuietly(in);
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                return jsonData;
            }
        }.execute(new Void[0]);
    }

    public Book getCurrentBook() {
        return this.currentBook;
    }

    /**
     * Case-insensitive match on id; returns the first match, or null when no book has that id.
     */
    public Book findBookById(String bookId) {
        int size = this.books.size();
        for (int i = 0; i < size; i++) {
            Book book = (Book) this.books.get(i);
            if (book.getId().equalsIgnoreCase(bookId)) {
                return book;
            }
        }
        return null;
    }

    /**
     * Same scan as findBookById but on the ISBN, again case-insensitive and returning null when
     * nothing matches.
     */
    public Book findBookByKey(String isbn) {
        int size = this.books.size();
        for (int i = 0; i < size; i++) {
            Book book = (Book) this.books.get(i);
            if (book.getIsbn().equalsIgnoreCase(isbn)) {
                return book;
            }
        }
        return null;
    }

    /**
     * Clears the book's in-memory TOC, enrichment and glossary data; the stored enrichment and
     * asset rows for the ISBN are deleted only when hasOtherBookWithIsbn reports another book id
     * with the same ISBN.
     */
    public void resetBookData(String bookId) {
        Book book = findBookById(bookId);
        book.getTocEntries().clear();
        book.getEnrichmentData().clear();
        book.getGlossary().clear();
        if (this.db.hasOtherBookWithIsbn(book.getIsbn(), bookId)) {
            this.db.deleteEnrichments(book.getIsbn());
            this.db.deleteAssetDownloads(book.getIsbn());
        }
    }

    /**
     * Does nothing unless at least one of TOC, enrichments or glossary is empty and the book's
     * file exists at the storage path for its ISBN. Mode "all" loads all three; any other mode
     * loads only the TOC.
     */
    public void loadBookFiles(Book book, String mode, Boolean update) {
        if (book.getTocEntries().size() < 1 || book.getEnrichmentData().size() < 1 || book.getGlossary().size() < 1) {
            String filePath = this.sp.getEpubFilePath(book.getIsbn());
            if (new File(filePath).exists()) {
                this.unzipper = new EncryptedBookReader();
                String keyBytes = "";
                String encryptionKey = book.getEncryptionKey();
                // The key is decoded only when the book carries a non-empty encryption key.
                if (!(encryptionKey == null || encryptionKey.equals(""))) {
                    keyBytes = AppUtils.decodeXorBase64(encryptionKey, Constants.keyBytes);
                }
                this.unzipper.open(filePath, keyBytes);
                if (this.unzipper.isOpen()) {
                    loadTocData(book, update);
                    if (mode.equals("all")) {
                        loadEnrichments(book);
                        loadQuizData(book);
                    }
                }
                // The reader is closed and dropped even when it failed to open, so the private
                // loaders cannot be used after this method returns.
                this.unzipper.close();
                this.unzipper = null;
            }
        }
    }

    /**
     * Runs when the TOC is empty or a reload is forced. The range file TOCDataRange.json is tried
     * first, TOCData.json only if that read returns an empty string, and nothing is loaded if both
     * are empty.
     */
    private void loadTocData(Book book, Boolean forceUpdate) {
        String tocPath;
        String tocData;
        if (book.getTocEntries().size() < 1 || forceUpdate.booleanValue()) {
            tocPath = resolveTocPath("TOCDataRange.json", book);
            tocData = this.unzipper.readText(tocPath);
            if (tocData.equals("")) {
                tocData = this.unzipper.readText(resolveTocPath("TOCData.json", book));
            }
            if (!tocData.equals("")) {
                book.loadToc(tocData);
            }
        }
    }

    /**
     * Loads quizs.json from the package directory into the book's glossary, only when the glossary
     * is still empty and the file reads as non-empty.
     */
    private void loadQuizData(Book book) {
        if (book.getGlossary().size() < 1) {
            String quizPath = resolveTocPath("quizs.json", book);
            String quizData = this.unzipper.readText(quizPath);
            if (!quizData.equals("")) {
                book.loadGlossary(quizData);
            }
        }
    }

    /**
     * Sources are tried in a fixed order: enrichment data already held by another in-memory book
     * with the same ISBN, then rows stored in the database, then enrichments.json inside the book
     * file. Data from the file is saved to the database before it is loaded, so the next call
     * takes the database path. A file that is not a JSON array is logged and leaves the
     * enrichments empty.
     */
    private void loadEnrichments(Book book) {
        if (book.getEnrichmentData().size() < 1) {
            ArrayList<DownloadItem> enrichments = findSiblingEnrichments(book.getIsbn());
            if (enrichments != null) {
                book.setEnrichmentData(enrichments);
                return;
            }
            JSONArray edList = this.db.loadEnrichments(book.getIsbn());
            if (edList == null || edList.length() <= 0) {
                String enPath = resolveTocPath("enrichments.json", book);
                String enrichmentData = this.unzipper.readText(enPath);
                if (!enrichmentData.equals("")) {
                    try {
                        JSONArray jsonArray = new JSONArray(enrichmentData);
                        this.db.saveEnrichments(jsonArray, book.getIsbn(), book.getId(), this.flushBookData);
                        book.loadEnrichmentData(jsonArray, book.getId(), this.flushBookData);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                return;
            }
            book.loadEnrichmentData(edList, book.getId(), this.flushBookData);
        }
    }

    /**
     * Consulted only when the database lists more than one book id for the ISBN; returns the first
     * non-empty enrichment list found among those books, or null.
     */
    private ArrayList<DownloadItem> findSiblingEnrichments(String isbn) {
        ArrayList<String> bookIds = this.db.getBookIdsByIsbn(isbn);
        int count = bookIds.size();
        if (count > 1) {
            for (int i = 0; i < count; i++) {
                ArrayList<DownloadItem> enrichments = findBookById((String) bookIds.get(i)).getEnrichmentData();
                if (enrichments.size() > 0) {
                    return enrichments;
                }
            }
        }
        return null;
    }

    /**
     * Each DownloadItem's JSON string is parsed back into an object so the result is a real JSON
     * array; items whose JSON fails to parse are logged and left out.
     */
    public String getEnrichmentsJson() {
        JSONArray jsonArray = new JSONArray();
        ArrayList<DownloadItem> enrichmentData = getCurrentBook().getEnrichmentData();
        int count = enrichmentData.size();
        for (int i = 0; i < count; i++) {
            try {
                jsonArray.put(new JSONObject(((DownloadItem) enrichmentData.get(i)).toJson()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray.toString();
    }

    /**
     * Strips one leading slash from the package path and keeps its directory. For example
     * "/OEBPS/content.opf" with "TOCData.json" gives "OEBPS/TOCData.json", while "content.opf"
     * gives just "TOCData.json".
     */
    public String resolveTocPath(String fileName, Book book) {
        String packageDocPath = book.getPackageDocPath();
        if (packageDocPath.indexOf("/") == 0) {
            packageDocPath = packageDocPath.substring(1, packageDocPath.length());
        }
        if (packageDocPath.contains("/")) {
            return packageDocPath.substring(0, packageDocPath.lastIndexOf('/') + 1) + fileName;
        }
        return fileName;
    }

    /**
     * Writes only when the value changes: the new status is stored on the book, persisted under
     * the bookReadStatus key, and announced to the book's observers as READ_STATUS_CHANGED.
     */
    public void setReadStatus(int val) {
        if (this.currentBook.getBookReadStatus() != val) {
            this.currentBook.setBookReadStatus(val);
            JSONObject ob = new JSONObject();
            try {
                ob.put("bookReadStatus", val);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.db.loadExtraParamsFromLibrary(this.currentBook.getId(), "bookReadStatus", ob);
            this.currentBook.notifyChange("READ_STATUS_CHANGED", Integer.valueOf(val));
        }
    }

    /**
     * After the parent handling, picks up the database and download manager singletons;
     * registering with the download manager is what lets the cover download events named in
     * loadCoverImage and loadRedeemCover reach update().
     */
    @Override
    protected void b(String state) {
        super.b(state);
        this.db = OpenPageDatabase.getInstance();
        this.downloadManager = DownloadManager2.getInstance();
        if (this.downloadManager != null) {
            this.downloadManager.addObserver(this);
        }
    }

    /**
     * On the first call, with no books yet, memberships and bookshelf rows are requested from the
     * database and the answers arrive in update(); later calls only hand
     * checkNetworkStatusForBookshelfUpdate to v. Grouping in the BOOKSHELF_DATA_FETCHED branch has
     * an effect only if MEMBERSHIP_INFO_FETCHED has already set memberships.
     */
    public void loadBookshelf() {
        this.user = ((UserProxy) this.facade.k("USER_PROXY")).getUserInfo();
        if (this.books.isEmpty()) {
            this.db.addObserver(this);
            this.db.loadMemberships(this.user.getId());
            this.db.loadBookshelf(this.isFromRedeem);
            return;
        }
        this.v("checkNetworkStatusForBookshelfUpdate");
    }

    /**
     * Fetches the plan identified by planId in the argument, or by the current plan_id when the
     * argument has none. On success the server's listOfBooks is copied into the argument, which is
     * then parsed into planBooks and passed to b under populateSharedPrefernce.
     */
    public void fetchPlanDetails(final JSONObject jsonObject) {
        new BookshelfAsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return doRequest((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onPostExecute((String) result);
            }

            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (result != null && !result.equals("")) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.has("error")) {
                            // Here the error value is read as an integer before being handed to
                            // facade.a, unlike the string form used by the other requests.
                            BookshelfPresenter.this.facade.a("INITIALIZE_EXCEPTION_HANLDER", Integer.valueOf(json.getInt("error")), json.optString("message"));
                            return;
                        }
                        if (json.has("listOfBooks")) {
                            jsonObject.put("listOfBooks", json.getJSONArray("listOfBooks"));
                        }
                        BookshelfPresenter.this.parsePlan(jsonObject);
                        BookshelfPresenter.this.b("populateSharedPrefernce", jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            protected String doRequest(Void... v) {
                HttpClient2 httpClient = new HttpClient2();
                if (jsonObject.has("planId")) {
                    BookshelfPresenter.this.plan_id = jsonObject.optString("planId");
                }
                return httpClient.get(ApiUrls.planUrl() + BookshelfPresenter.this.plan_id);
            }
        }.execute(new Void[0]);
    }

    public void applyPlanData(JSONObject planData) {
        parsePlan(planData);
    }

    /**
     * planBooks is cleared before reading, so if listOfBooks is missing getJSONArray throws, the
     * catch logs it and the plan keeps no books. Each element is stored through toString, so a
     * numeric id 42 becomes "42"; planId and subjectName keep their previous values when absent.
     */
    private void parsePlan(JSONObject planObj) {
        try {
            if (!this.planBooks.isEmpty()) {
                this.planBooks.clear();
            }
            if (planObj != null && !planObj.equals("")) {
                JSONArray bookArray = planObj.getJSONArray("listOfBooks");
                for (int i = 0; i < bookArray.length(); i++) {
                    this.planBooks.add(bookArray.get(i).toString());
                }
                this.plan_id = planObj.optString("planId", this.plan_id);
                this.subjectname = planObj.optString("subjectName", this.subjectname);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the two inputs of updateMemberships: whether defaults are added, and the names
     * hasMembershipType searches.
     */
    public void setRefreshConfig(Boolean isRefresh, String[] names) {
        this.membershipEnabler = isRefresh;
        this.membershipArr = names;
    }

    /**
     * True starts a server refresh, whose response later hands removeSwipeRefreshListener to v;
     * false recomputes subscription and membership states locally and hands it over immediately.
     */
    public void setRefreshing(Boolean refreshing) {
        if (refreshing.booleanValue()) {
            fetchUpdatedBookshelf();
            return;
        }
        refreshSubscriptions();
        this.v("removeSwipeRefreshListener");
    }

    /**
     * For each book, every subscription not already "expired" is compared with the current time:
     * an expiry in the past ("isLesser") marks it expired, anything else active, so an expired
     * subscription never returns to active here. The subscription ids are then persisted for every
     * book.
     */
    private void refreshSubscriptions() {
        AppUtils utils = AppUtils.getInstance();
        int i = 0;
        while (true) {
            if (i >= this.books.size()) {
                break;
            }
            Book book = (Book) this.books.get(i);
            ArrayList<Subscription> subscriptions = book.getSubscriptions();
            int j = 0;
            while (j < subscriptions.size()) {
                Subscription subsc = (Subscription) subscriptions.get(j);
                if (!subsc.getStatus().equals("expired")) {
                    if (utils.compareToNow(utils.parseDateToMillis(subsc.getExpiry())).equals("isLesser")) {
                        subsc.setStatus("expired");
                    } else {
                        subsc.setStatus("active");
                    }
                }
                j++;
            }
            JSONArray subscIdsArr = book.getSubscriptionIdsJson();
            JSONObject ob = new JSONObject();
            try {
                ob.put("subscriptions", subscIdsArr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.db.loadExtraParamsFromLibrary(book.getId(), "subscriptions", ob);
            i++;
        }
        // Without a membership list the method stops here, so no UPDATED_BOOKSHELF is emitted.
        if (this.memberships == null) {
            return;
        }
        for (i = 0; i < this.memberships.size(); i = (i + 1)) {
            License license = (License) this.memberships.get(i);
            String status = license.getStatus();
            String date = license.getExpiry();
            // Memberships with expiry "-1", the value given to defaults by addMembership, and
            // those already expired are skipped; the rest get the same past-or-future test and are
            // saved with an update.
            if (!status.equals("expired") && !date.equals("-1")) {
                if (utils.compareToNow(utils.parseDateToMillis(date)).equals("isLesser")) {
                    license.setStatus("expired");
                } else {
                    license.setStatus("active");
                }
                this.db.saveMembership(license.toJson(), "update");
            }
        }
        b("UPDATED_BOOKSHELF", buildBookshelfJson());
    }

    /**
     * Observes the database and asks for the current book's detail; the answer arrives in update()
     * as BOOKDETAIL_NO_DATA or BOOKDETAIL_DATA_FETCHED.
     */
    public void registerObserver() {
        this.db.addObserver(this);
        this.db.loadBookDetail(this.currentBook.getId(), this.currentBook.getSearchDbStatus());
    }

    /**
     * Every event argument is cast to DataEvent, and the branches are chosen by its name; unknown
     * names are ignored.
     */
    @Override
    public void update(Observable obj, Object arg) {
        DataEvent event = (DataEvent) arg;
        String type = event.name;
        // With nothing cached the observer is removed while the server is asked;
        // applyBookshelfResponse adds it back before saving the server's books.
        if (type.equals("BOOKSHELF_NO_DATA")) {
            this.db.removeObserver(this);
            fetchBookshelfFromServer();
        } else if (type.equals("BOOKSHELF_DATA_FETCHED")) {
            // Any exception from dismissing the dialog is logged so the bookshelf still gets
            // built.
            try {
                LoadingDialog.getInstance().dismiss();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // The whole book list is rebuilt from the database rows, each new Book observed by
            // this presenter, then grouped, indexed, emitted to b and followed by
            // checkNetworkStatusForBookshelfUpdate to v.
            this.jsonbooks = (ArrayList) event.data;
            this.books = buildBooks(this.jsonbooks);
            groupBooksByType();
            updateLastIndex();
            b("BOOKSHELF_DATA_FETCHED", buildBookshelfJson());
            this.v("checkNetworkStatusForBookshelfUpdate");
        } else if (type.equals("BOOKDETAIL_NO_DATA")) {
            this.db.removeObserver(this);
            fetchBookDetail();
            this.fetchedFromServer = Boolean.valueOf(true);
        } else if (type.equals("BOOKDETAIL_DATA_FETCHED")) {
            this.db.removeObserver(this);
            applyBookDetail(event);
            JSONObject status = new JSONObject();
            try {
                status.put("fetchedFromServer", this.fetchedFromServer);
                status.put("booksList", this.books);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            b("BOOKDETAIL_FETCHED", status.toString());
            this.fetchedFromServer = Boolean.valueOf(false);
        } else if (event.name.equals("BOOKMARKS_FETCHED")) {
            this.db.removeObserver(this);
            JSONObject jsonObject = (JSONObject) event.data;
            JSONArray bookmarkList = null;
            try {
                if (jsonObject.has("isDirty")) {
                    setBookmarksEnabled(Boolean.valueOf(jsonObject.getBoolean("isDirty")));
                }
                if (jsonObject.has("bookmarksData")) {
                    bookmarkList = jsonObject.getJSONArray("bookmarksData");
                } else {
                    bookmarkList = new JSONArray();
                }
            } catch (JSONException e22) {
                e22.printStackTrace();
            }
            this.currentBook.loadAnnotations(bookmarkList.toString());
            b("BOOKMARKS_FETCHED", bookmarkList.toString());
        } else if (type.equals("successLoadingCoverImage")) {
            applyCoverImage((String) event.data);
        } else if (type.equals("successLoadingCoverImageForRedeem")) {
            applyRedeemCover((String) event.data, getCurrentBook());
        } else if (type.equals("failedToLoadFile")) {
            b("FAILED_LOADING_COVER", (String) event.data);
            Log.i("eventName", "FAILED_TO_LOAD_FILE");
        } else if (type.equals("MEMBERSHIP_INFO_FETCHED")) {
            String membershipData = (String) event.data;
            JSONArray licenses = null;
            try {
                licenses = new JSONArray(membershipData);
            } catch (JSONException e3) {
                e3.printStackTrace();
            }
            applyMemberships(licenses);
        }
    }

    /**
     * The book id is recovered from the file name that loadCoverImage builds as bookId plus
     * Constants.pngExtension: the last path segment is split on that extension and its first piece
     * is the id. For example ".../123" + extension yields "123"; when no book has that id nothing
     * changes.
     */
    private void applyCoverImage(String destination) {
        String[] monthInParts = destination.split(File.separator);
        Book book = findBookById(monthInParts[monthInParts.length - 1].split(Constants.pngExtension)[0]);
        if (destination != null && book != null) {
            book.setCover(destination);
            book.notifyChange("coverImageDownloaded", null);
        }
    }

    /**
     * The cover is set on the book passed in, whatever the file name says.
     */
    private void applyRedeemCover(String destination, Book book) {
        String[] pathParts = destination.split(File.separator);
        String month = pathParts[pathParts.length - 1].split(Constants.pngExtension)[0];
        if (destination != null) {
            book.setCover(destination);
            book.notifyChange("coverImageDownloaded", null);
        }
    }

    /**
     * First-time server load: a loading dialog is shown before the request and dismissed once a
     * response arrives, before any parsing.
     */
    private void fetchBookshelfFromServer() {
        new BookshelfAsyncTask() {
            private JSONArray bookList = null;
            private JSONObject detailObject = null;
            LoadingDialog dialog = LoadingDialog.getInstance();

            @Override
            protected Object doInBackground(Object[] params) {
                return doRequest((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onPostExecute((String) result);
            }

            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                this.dialog.dismiss();
                if (result != null && !result.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("error")) {
                            String errorObj = jsonObject.optString("error");
                            String msg = jsonObject.optString("message");
                            BookshelfPresenter.this.facade.a("INITIALIZE_EXCEPTION_HANLDER", errorObj, msg);
                        } else {
                            BookshelfPresenter.this.applyBookshelfResponse(jsonObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                this.dialog.show("Loading...", "", Boolean.valueOf(false));
            }

            // The request body is {"books": []}, so the server receives no local book state,
            // unlike the refresh in fetchUpdatedBookshelf.
            protected String doRequest(Void... v) {
                HttpClient2 httpClient2 = new HttpClient2();
                JSONObject booksPayload = new JSONObject();
                try {
                    booksPayload.put("books", new JSONArray());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return httpClient2.post(ApiUrls.bookshelfUrl(), booksPayload.toString(), null);
            }
        }.execute(new Void[0]);
    }

    /**
     * Memberships are merged first, then the observer is added before saveBookshelf so events the
     * database raises for the save reach update(). In redeem mode the stored reader library is
     * cleared before the new books are saved, and every saved book receives the default
     * subscription array.
     */
    private void applyBookshelfResponse(JSONObject jsonObject) {
        JSONArray membershipArr = null;
        JSONArray bookArray = null;
        try {
            membershipArr = jsonObject.getJSONArray("membership");
            bookArray = jsonObject.getJSONArray("books");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateMemberships(membershipArr);
        this.db.addObserver(this);
        if (this.isFromRedeem.booleanValue()) {
            this.db.clearOp1Library();
        }
        this.db.saveBookshelf(bookArray, this.isFromRedeem, buildDefaultSubscription());
    }

    /**
     * Builds a one-entry array describing an active subscription with an empty id and fixed start
     * and expiry strings; a new array is built on every call.
     */
    private JSONArray buildDefaultSubscription() {
        JSONArray array = new JSONArray();
        JSONObject defaultOp1 = new JSONObject();
        try {
            defaultOp1.put("type", "eReader 1.0");
            defaultOp1.put("id", "");
            defaultOp1.put("status", "active");
            defaultOp1.put("expiry", "Sat Nov 09 2115 23:59:00.000 IST");
            defaultOp1.put("startDate", "Fri Nov 13 2015 00:01:00.000 IST");
        } catch (Exception e) {
            e.printStackTrace();
        }
        array.put(defaultOp1);
        return array;
    }

    /**
     * Merges the server list through updateMemberships, then drops every in-memory license whose
     * type the server did not list, except the three default types, deleting it from the database
     * as well. For example, with licenses [portal, organization, X] and a server list of
     * [organization], only X is removed.
     */
    private void removeStaleMemberships(JSONArray membershipArr) {
        try {
            updateMemberships(membershipArr);
            boolean found = false;
            int i = 0;
            while (i < this.memberships.size()) {
                String type = ((License) this.memberships.get(i)).getType();
                found = false;
                int j = 0;
                while (j < membershipArr.length()) {
                    if (type.equals((String) ((JSONObject) membershipArr.get(j)).get("type"))) {
                        found = true;
                        break;
                    }
                    j++;
                }
                // the default memberships are kept even when the server no longer lists them
                if (!(found || type.equals("portal") || type.equals("library") || type.equals("eReader 1.0"))) {
                    this.db.deleteMembership(type);
                    this.memberships.remove(i);
                    // Stepping back after a removal makes the next pass check the license that
                    // moved into the freed slot.
                    i--;
                }
                i++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * While membershipEnabler is true, missing defaults are added first: portal and library only
     * when named in membershipArr, the reader type whenever it is absent. Each server membership
     * is then stamped with the user id and given a drm flag of true when it has none; a type
     * already held is updated in the database and in place, a new type is inserted and appended.
     * If the same type appears twice in one array, the first copy inserts and the second updates
     * it.
     */
    private void updateMemberships(JSONArray membershipArr) {
        int i;
        if (this.membershipEnabler.booleanValue()) {
            if (findMembership("portal") == null && hasMembershipType("portal")) {
                addMembership("portal", "-1", "active");
            }
            if (findMembership("library") == null && hasMembershipType("library")) {
                addMembership("library", "-1", "active");
            }
            if (findMembership("eReader 1.0") == null) {
                addMembership("eReader 1.0", "-1", "active");
            }
        }
        try {
            i = 0;
            while (i < membershipArr.length()) {
                JSONObject membershipObj = (JSONObject) membershipArr.get(i);
                License existingLicense = findMembership((String) membershipObj.get("type"));
                membershipObj.put("userId", this.user.getId());
                if (!membershipObj.has(Constants.drmMobileKey)) {
                    membershipObj.put(Constants.drmMobileKey, true);
                }
                if (existingLicense != null) {
                    this.db.saveMembership(membershipObj, "update");
                    existingLicense.fromJson(membershipObj);
                } else {
                    this.db.saveMembership(membershipObj, "insert");
                    addMembershipObject(membershipObj);
                }
                i++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Substring match against the configured names, so a name like "portalAccess" counts for
     * "portal".
     */
    private boolean hasMembershipType(String type) {
        int i = 0;
        while (true) {
            if (i >= this.membershipArr.length) {
                return false;
            }
            if (this.membershipArr[i].contains(type)) {
                return true;
            }
            i++;
        }
    }

    /**
     * Creates an active membership of the given type for the current user, inserts it in the
     * database and appends it to the in-memory list; the "-1" expiry passed for defaults keeps it
     * out of refreshSubscriptions' expiry checks.
     */
    private void addMembership(String type, String expiry, String status) {
        JSONObject memberShipObj = new JSONObject();
        try {
            memberShipObj.put("type", type);
            memberShipObj.put("expiry", expiry);
            memberShipObj.put("userId", this.user.getId());
            memberShipObj.put("status", status);
            memberShipObj.put(Constants.drmMobileKey, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.db.saveMembership(memberShipObj, "insert");
        addMembershipObject(memberShipObj);
    }

    /**
     * Despite the remote-sounding flow, the detail is read from the local book-detail file on a
     * background thread. If the file parsed, it is written to the database with the observer
     * attached; if reading or parsing failed, both detail statuses are set to 1, the read status
     * is set to Constants.valueOne and the detail is requested again through registerObserver.
     */
    private void fetchBookDetail() {
        new BookshelfAsyncTask() {
            private JSONObject detail = null;

            @Override
            protected Object doInBackground(Object[] params) {
                return doRequest((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                // doRequest always returns null, so this cast only adapts the raw callback to the
                // typed one.
                onPostExecute((Void) result);
            }

            protected void onPostExecute(Void val) {
                if (this.detail != null) {
                    BookshelfPresenter.this.db.addObserver(BookshelfPresenter.this);
                    BookshelfPresenter.this.db.updateBookDetails(this.detail, BookshelfPresenter.this.currentBook.getId());
                } else {
                    BookshelfPresenter.this.setBookDetailStatus(BookshelfPresenter.this.currentBook.getId(), 1, 1);
                    BookshelfPresenter.this.setReadStatus(Constants.valueOne.intValue());
                    BookshelfPresenter.this.registerObserver();
                }
                super.onPostExecute(val);
            }

            protected Void doRequest(Void... v) {
                String path = BookshelfPresenter.this.sp.getBookDetailPath(BookshelfPresenter.this.currentBook.getId());
                try {
                    this.detail = new JSONObject(AppUtils.getInstance().readTextFile(path));
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Builds one Book per JSON row and registers this presenter as each book's observer.
     */
    private ArrayList<Book> buildBooks(ArrayList<JSONObject> bookList) {
        ArrayList<Book> books = new ArrayList();
        int size = bookList.size();
        for (int i = 0; i < size; i++) {
            JSONObject jsonObject = (JSONObject) bookList.get(i);
            Book book = new Book();
            book.updateFromJson(jsonObject);
            books.add(book);
            book.addObserver(this);
        }
        return books;
    }

    private void applyBookDetail(DataEvent event) {
        this.currentBook.updateFromJson((JSONObject) event.data);
    }

    /**
     * The payload is serialized on the calling thread when the refresh starts, so changes to books
     * after that point are not sent.
     */
    private void fetchUpdatedBookshelf() {
        final String payload = buildBooksPayload().toString();
        new BookshelfAsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return doRequest((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onPostExecute((String) result);
            }

            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The swipe-refresh listener is released on every response, before any parsing.
                BookshelfPresenter.this.v("removeSwipeRefreshListener");
                if (result != null && !result.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("error")) {
                            String errorObj = jsonObject.optString("error");
                            String msg = jsonObject.optString("message");
                            BookshelfPresenter.this.facade.a("INITIALIZE_EXCEPTION_HANLDER", errorObj, msg);
                            return;
                        }
                        // The observer is attached before applying the update because applying it
                        // writes books and memberships through the database.
                        BookshelfPresenter.this.db.addObserver(BookshelfPresenter.this);
                        BookshelfPresenter.this.applyUpdatedBookshelf(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that is not a JSON object hands bookshelfUpdateFailed to v.
                        BookshelfPresenter.this.v("bookshelfUpdateFailed");
                    }
                }
            }

            protected String doRequest(Void... v) {
                return new HttpClient2().post(ApiUrls.bookshelfUrl(), payload, null);
            }
        }.execute(new Void[0]);
    }

    /**
     * Merges a refresh response into the existing shelf instead of rebuilding it. books is read
     * before membership, so a response without memberships still updates books, but stale
     * memberships are only pruned when both keys are present.
     */
    private void applyUpdatedBookshelf(String updatedBookshelfList) {
        JSONArray membershipArr = null;
        JSONArray bookArr = null;
        try {
            JSONObject json = new JSONObject(updatedBookshelfList);
            bookArr = json.getJSONArray("books");
            membershipArr = json.getJSONArray("membership");
            removeStaleMemberships(membershipArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray op1Books = new JSONArray();
        // stays true unless the full regrouping below has already run
        Boolean regroupPending = Boolean.valueOf(true);
        if (bookArr != null) {
            Boolean newBookAdded = Boolean.valueOf(false);
            for (int i = 0; i < bookArr.length(); i++) {
                try {
                    // The local named version holds the book id. In redeem mode reader-type books
                    // are collected for a full replacement; otherwise a known id with "version"
                    // and "bookStatus" goes through updateBook, with "version" alone only
                    // pendingInvites and lastReadLocation are patched, a known id without
                    // "version" is left as is, and an unknown id is inserted as a new book.
                    JSONObject updatedBook = (JSONObject) bookArr.get(i);
                    String version = updatedBook.getString("id");
                    String subscriptionType = updatedBook.optString("type");
                    if (this.isFromRedeem.booleanValue() && subscriptionType.equals("eReader 1.0")) {
                        op1Books.put(updatedBook);
                    } else {
                        Book book = findBookById(version);
                        if (book != null) {
                            if (updatedBook.has("version")) {
                                if (updatedBook.has("bookStatus")) {
                                    updateBook(updatedBook);
                                } else {
                                    if (updatedBook.has("pendingInvites")) {
                                        setPendingInvites(book, updatedBook);
                                    }
                                    if (updatedBook.has("lastReadLocation")) {
                                        setLastReadLocation(book, updatedBook.getString("lastReadLocation"));
                                    }
                                }
                            }
                        } else {
                            newBookAdded = Boolean.valueOf(true);
                            addNewBook(updatedBook);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A new book in student plan mode re-fetches the plan with an empty object, so the
            // current plan_id is used and planBooks can include the new book.
            if (newBookAdded.booleanValue() && this.fromStudent && this.fromPlan) {
                fetchPlanDetails(new JSONObject());
            }
        }
        if (this.isFromRedeem.booleanValue()) {
            replaceReaderBooks(op1Books);
        }
        // Regrouping runs when the server returned at least one book or a cleared search asked for
        // it; applySearchFilter then re-applies any active query to the fresh groups.
        if ((bookArr != null && bookArr.length() > 0) || this.refreshNeeded.booleanValue()) {
            Log.d("reader", "bookshelflist updated::");
            this.refreshNeeded = Boolean.valueOf(false);
            groupBooksByType();
            updateLastIndex();
            applySearchFilter();
            regroupPending = Boolean.valueOf(false);
        }
        // Fallback grouping when portal or library lists are still null with defaults enabled and
        // the first regroup did not run.
        if ((this.portalBooks == null || this.libraryBooks == null) && this.membershipEnabler.booleanValue() && regroupPending.booleanValue()) {
            groupBooksByType();
            updateLastIndex();
        }
        // The bookshelf is emitted after every applied refresh, changed or not.
        b("UPDATED_BOOKSHELF", buildBookshelfJson());
    }

    /**
     * Every book tagged with the reader type is removed from books, readerBooks is emptied and the
     * stored reader library cleared; each incoming book is then saved with the default
     * subscription, rebuilt as an observed Book and given its local cover if one exists. Passing
     * null leaves the shelf with no reader books, and a failure on one entry is logged and skips
     * only that entry.
     */
    private void replaceReaderBooks(JSONArray oP1Books) {
        int i;
        for (i = 0; i < this.books.size(); i++) {
            Book book = (Book) this.books.get(i);
            if (book.getTagline().equals("eReader 1.0")) {
                this.books.remove(book);
                // Stepping back after remove re-checks the index the next book moved into.
                i--;
            }
        }
        if (this.readerBooks != null) {
            this.readerBooks.clear();
        }
        this.db.clearOp1Library();
        if (oP1Books != null) {
            for (i = 0; i < oP1Books.length(); i++) {
                try {
                    JSONObject op1Book = oP1Books.getJSONObject(i);
                    op1Book.put("subscriptions", buildDefaultSubscription());
                    this.db.saveOp1Book(op1Book);
                    Book book2 = new Book();
                    book2.updateFromJson(op1Book);
                    attachLocalCover(book2);
                    this.books.add(book2);
                    book2.addObserver(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets the cover path only when a file named id plus Constants.pngExtension exists in the
     * book's folder; otherwise the cover from the JSON stays.
     */
    private void attachLocalCover(Book book) {
        if (book != null) {
            String id = book.getId();
            String folderPath = this.sp.getFolderPath(id);
            String fileName = id + Constants.pngExtension;
            if (new File(folderPath, fileName).exists()) {
                book.setCover(this.sp.getCoverPath(id));
            }
        }
    }

    /**
     * Updates the book in memory and the lastReadLocation column in the database.
     */
    private void setLastReadLocation(Book book, String val) {
        book.setLastReadLocation(val);
        this.db.updateLibraryField(book.getId(), "lastReadLocation", val);
    }

    /**
     * Stores the count read from the JSON, or 0 when it is missing, and persists the whole update
     * object under the pendingInvites key.
     */
    private void setPendingInvites(Book book, JSONObject updatedBook) {
        book.setPendingInvites(updatedBook.optInt("pendingInvites"));
        this.db.loadExtraParamsFromLibrary(book.getId(), "pendingInvites", updatedBook);
    }

    /**
     * Inserts the server JSON as a new database row and appends an observed Book built from it.
     */
    private void addNewBook(JSONObject updatedBook) {
        this.db.saveBook(updatedBook, "insert", null);
        Book book = new Book();
        book.updateFromJson(updatedBook);
        this.books.add(book);
        book.addObserver(this);
    }

    /**
     * An updateRequiredType of -1 means no pending update, so the versions are compared; otherwise
     * the pending type is kept. The type is written into the JSON as updateRequiredOnType, and any
     * type other than -1 deletes the local cover, takes the new cover URL and downloads it. For
     * example local "2.1.0" against "2.3.0" gives 2.
     */
    private void updateBook(JSONObject updatedBook) {
        Book book = null;
        try {
            String bookId = updatedBook.getString("id");
            book = findBookById(bookId);
            String version = book.getVersion();
            String newVersion = updatedBook.getString("version");
            int updateType = book.getUpdateRequiredType();
            if (updateType == -1) {
                updateType = compareVersions(version, newVersion);
            }
            updatedBook.put("updateRequiredOnType", updateType);
            if (updateType != -1) {
                deleteCoverFile(bookId);
                book.setCover(updatedBook.getString("cover"));
                loadCoverImage(bookId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON is saved and merged into the book even when the version step above failed.
        this.db.saveBook(updatedBook, "update", book);
        book.updateFromJson(updatedBook);
    }

    /**
     * The result of delete is ignored, so a cover that was never downloaded is not an error.
     */
    private void deleteCoverFile(String bookId) {
        new File(StoragePaths.getInstance().getCoverPath(bookId)).delete();
    }

    // returns 1, 2 or 3 for the first differing version part, -1 when the versions match
    private int compareVersions(String localVersion, String newVersion) {
        // Both versions need at least three dot-separated parts, and the parts are compared as
        // text rather than numbers.
        String[] vers1 = localVersion.split("\\.");
        String[] vers2 = newVersion.split("\\.");
        if (!vers1[0].equals(vers2[0])) {
            return 1;
        }
        if (!vers1[1].equals(vers2[1])) {
            return 2;
        }
        if (!vers1[2].equals(vers2[2])) {
            return 3;
        }
        return -1;
    }

    /**
     * Clears the book's files through the download proxy, resets its detail statuses and deletes
     * its database row, drops it from books, regroups and emits the updated bookshelf.
     */
    public void removeBook(String bookId) {
        Book book = findBookById(bookId);
        BookDownloadProxy dp = (BookDownloadProxy) OpenPageFacade.getInstance().k("DOWNLOAD_PROXY");
        dp.clearBookFiles(bookId, Boolean.valueOf(false));
        dp.deleteBookById(bookId);
        markBookRead(bookId, Boolean.valueOf(false));
        this.books.remove(book);
        groupBooksByType();
        updateLastIndex();
        b("UPDATED_BOOKSHELF", buildBookshelfJson());
    }

    /**
     * Undoes the observer registrations made on the database and in b(String).
     */
    public void unregister() {
        this.db.removeObserver(this);
        this.downloadManager.deleteObserver(this);
    }

    /**
     * Ignored for an unknown id; otherwise the sync time is set on the book and persisted under
     * lastSyncTime.
     */
    public void setLastSyncTime(String bookId, String syncTime) {
        Book book = findBookById(bookId);
        if (book != null) {
            book.setLastSyncTime(syncTime);
            JSONObject bookInfo = new JSONObject();
            try {
                bookInfo.put("lastSyncTime", syncTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.db.updateExtraParams(bookId, "lastSyncTime", bookInfo);
        }
    }

    /**
     * Returns the book's last sync time, not a description.
     */
    public String getBookDescription(String bookId) {
        return findBookById(bookId).getLastSyncTime();
    }

    public JSONObject getSettings() {
        return this.currentBook.getSettings();
    }

    public void setAutoDownload(Boolean allowCaching) {
        this.currentBook.setCachedFlag(allowCaching);
    }

    /**
     * Downloads the book's cover URL into its folder as id plus Constants.pngExtension; completion
     * arrives in update() as successLoadingCoverImage, where applyCoverImage recovers the id from
     * that file name. Unknown ids start no download.
     */
    public void loadCoverImage(String bookId) {
        String destination = this.sp.getFolderPath(bookId);
        String fileName = bookId + Constants.pngExtension;
        Book book = findBookById(bookId);
        if (book != null) {
            this.downloadManager.downloadFile(book.getCover(), destination, fileName, "successLoadingCoverImage");
        }
    }

    /**
     * Downloads an arbitrary image URL under the book's cover file name; the completion event
     * applies it to whatever book is current at that moment.
     */
    public void loadRedeemCover(String bookId, String imageUrl) {
        this.downloadManager.downloadFile(imageUrl, this.sp.getFolderPath(bookId), bookId + Constants.pngExtension, "successLoadingCoverImageForRedeem");
    }

    /**
     * The result arrives in update() as BOOKMARKS_FETCHED, where the observer is removed again.
     */
    public void fetchBookmarks(String bookId) {
        this.db.addObserver(this);
        this.db.loadBookmarks(bookId);
    }

    /**
     * Clears the current book's annotations and rebuilds them from the list, saved once under this
     * device's id.
     */
    public void replaceBookmarks(JSONArray bookmarkList) {
        this.currentBook.getAnnotations().clear();
        applyBookmarkList(bookmarkList.toString(), AppState.deviceId);
    }

    /**
     * Each bookmark is added in memory only, because dbOnly is true; afterwards the flag is
     * lowered and the whole annotation list is saved once through syncBookmarks. If the list is
     * not valid JSON the annotations stay cleared and the empty list is saved.
     */
    private void applyBookmarkList(String bookmarkList, String deviceId) {
        try {
            JSONArray bookmarks = new JSONArray(bookmarkList);
            this.db.beginTransaction();
            Integer j = Integer.valueOf(0);
            while (j.intValue() < bookmarks.length()) {
                addBookmark(bookmarks.getJSONObject(j.intValue()).toString(), Boolean.valueOf(true), "");
                j = Integer.valueOf(j.intValue() + 1);
            }
            this.db.setTransactionSuccessful();
            this.db.endTransaction();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setBookmarksEnabled(Boolean.valueOf(false));
        syncBookmarks(deviceId);
    }

    /**
     * Adds the annotation to the current book and raises the flag; only when dbOnly is false is
     * the full annotation list saved straight away with the given device id.
     */
    public void addBookmark(String bookmark, Boolean dbOnly, String deviceId) {
        this.currentBook.addAnnotation(bookmark);
        setBookmarksEnabled(Boolean.valueOf(true));
        if (dbOnly.equals(Boolean.valueOf(false))) {
            syncBookmarks(deviceId);
        }
    }

    /**
     * Saves the current book's whole annotation list, not only the changed entry, together with
     * the current flag.
     */
    private void syncBookmarks(String deviceId) {
        String JSONObject = this.currentBook.annotationsToJson(Boolean.valueOf(false)).toString();
        this.db.saveBookmark(JSONObject, deviceId, getBookmarksEnabled());
    }

    /**
     * A matching bookmark is removed outright on a first launch or when it is still dirty;
     * otherwise it is kept as a deleted, dirty entry. The full list is saved whether or not an id
     * matched, and an empty list on a first launch hands updateBookmarksTab to v.
     */
    public void removeBookmark(String bookmarkId) {
        boolean reviewLaunch = AppState.isFirstLaunch;
        String device_token = AppState.deviceId;
        Book book = this.currentBook;
        ArrayList<Bookmark> bookmarks = book.getAnnotations();
        for (Integer i = Integer.valueOf(0); i.intValue() < bookmarks.size(); i = Integer.valueOf(i.intValue() + 1)) {
            Bookmark bookmark = (Bookmark) bookmarks.get(i.intValue());
            if (bookmark.getId().equals(bookmarkId)) {
                Boolean isNewBookmark = bookmark.getDirty();
                if (reviewLaunch || isNewBookmark.booleanValue()) {
                    bookmarks.remove(bookmark);
                } else {
                    // keep it as a deleted entry so the deletion can still be synced
                    bookmark.setDeleted(Boolean.valueOf(true));
                    bookmark.setDirty(Boolean.valueOf(true));
                }
                setBookmarksEnabled(Boolean.valueOf(true));
                break;
            }
        }
        JSONArray bookmarkList = this.currentBook.annotationsToJson(Boolean.valueOf(false));
        this.db.saveBookmark(bookmarkList.toString(), device_token, getBookmarksEnabled());
        if (bookmarkList.length() < 1 && reviewLaunch) {
            this.v("updateBookmarksTab");
        }
    }

    /**
     * Returns an empty array unless the bookmarks flag is raised.
     */
    public JSONArray getBookmarksJson() {
        JSONArray bookmarkArr = new JSONArray();
        if (getBookmarksEnabled().booleanValue()) {
            return this.currentBook.annotationsToJson(Boolean.valueOf(true));
        }
        return bookmarkArr;
    }

    /**
     * Returns two arrays: index 0 holds the full JSON of dirty bookmarks that are not deleted,
     * index 1 the ids of dirty deleted ones; clean bookmarks appear in neither.
     */
    public ArrayList<JSONArray> getBookmarkGroups() {
        ArrayList<JSONArray> groups = new ArrayList();
        JSONArray added = new JSONArray();
        JSONArray deleted = new JSONArray();
        ArrayList<Bookmark> bookmarks = this.currentBook.getAnnotations();
        int count = bookmarks.size();
        for (int i = 0; i < count; i++) {
            Bookmark bookmark = (Bookmark) bookmarks.get(i);
            if (bookmark.getDirty().booleanValue()) {
                if (bookmark.getDeleted().booleanValue()) {
                    deleted.put(bookmark.getId());
                } else {
                    added.put(bookmark.toJson(Boolean.valueOf(true)));
                }
            }
        }
        groups.add(added);
        groups.add(deleted);
        return groups;
    }

    /**
     * The settings are persisted as a JSON string for bookId but stored in memory on currentBook,
     * so callers pass the current book's id.
     */
    public void saveSettings(String bookId, JSONObject settings) {
        JSONObject bookInfo = new JSONObject();
        try {
            bookInfo.put("settings", settings.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.db.loadExtraParamsFromLibrary(bookId, "settings", bookInfo);
        this.currentBook.setSettings(settings);
    }

    /**
     * Changes one key in the current book's settings and saves them; does nothing when the book
     * has no settings object.
     */
    public void setSetting(String key, boolean b) {
        JSONObject ob = this.currentBook.getSettings();
        if (ob != null) {
            try {
                ob.put(key, b);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            saveSettings(this.currentBook.getId(), ob);
        }
    }

    public Boolean getBookmarksEnabled() {
        return this.bookmarksEnabled;
    }

    public void setBookmarksEnabled(Boolean enabled) {
        this.bookmarksEnabled = enabled;
    }

    /**
     * Updates memory and database first, then optionally posts to the server; any exception along
     * the way is logged and not rethrown.
     */
    public void saveReadingPosition(String bookId, String readingPosition, boolean syncToServer, Map<String, String> headers) {
        try {
            this.currentBook.setLastReadLocation(readingPosition);
            this.db.updateLibraryField(bookId, "lastReadLocation", readingPosition);
            if (syncToServer) {
                postReadingPosition(readingPosition, bookId, headers);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the raw position string with the given headers; only an error in the response is acted
     * on, by handing it to facade.a.
     */
    private void postReadingPosition(final String readingPosition, final String bookId, final Map<String, String> headers) {
        new BookshelfAsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return doRequest((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onPostExecute((String) result);
            }

            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (result != null && !result.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("error")) {
                            BookshelfPresenter.this.facade.a("INITIALIZE_EXCEPTION_HANLDER", Integer.valueOf(jsonObject.getInt("error")), jsonObject.optString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            protected String doRequest(Void... v) {
                return new HttpClient2().post(ApiUrls.lastReadUrl(bookId), readingPosition, null, headers);
            }
        }.execute(new Void[0]);
    }

    public JSONObject getPayload() {
        return this.payload;
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    /**
     * Runs the HTTP call on the calling thread and returns the body. The path is whatever follows
     * "ajax"; a path containing "QuizService" is cut after it and sent to the quiz service base
     * URL, anything else to the general service URL. For example "app/ajax/QuizService/list"
     * requests quizServiceUrl + "/list".
     */
    public String sendAjaxRequest(String requestData) {
        String urlString = requestData.split("ajax")[1];
        String baseUrl = "";
        if (urlString.contains("QuizService")) {
            urlString = urlString.split("QuizService")[1];
            baseUrl = ApiUrls.quizServiceUrl;
        } else {
            baseUrl = ApiUrls.serviceUrl;
        }
        Boolean isPostRequest = Boolean.valueOf(false);
        JSONObject payload = null;
        String jsonString = "";
        // "POST:" separates the request path from the URL-encoded JSON body
        if (urlString.indexOf("POST") != -1) {
            isPostRequest = Boolean.valueOf(true);
            String[] requestParts = urlString.split("POST:", 2);
            urlString = requestParts[0];
            try {
                jsonString = URLDecoder.decode(requestParts[1], "UTF-8");
                payload = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }
        }
        urlString = baseUrl + urlString;
        HttpClient2 httpClient = new HttpClient2();
        if (isPostRequest.booleanValue()) {
            return httpClient.post(urlString, payload != null ? payload.toString() : jsonString, null);
        }
        return httpClient.get(urlString);
    }

    /**
     * Lists every non-reader book with its id, status, subscription ids and version;
     * lastReadLocation is included only when it parses as JSON and has a timestamp.
     */
    private JSONObject buildBooksPayload() {
        JSONObject payload = new JSONObject();
        JSONArray books = new JSONArray();
        try {
            if (this.books != null && this.books.size() > 0) {
                for (int i = 0; i < this.books.size(); i++) {
                    Book bookObj = (Book) this.books.get(i);
                    if (!bookObj.getTagline().equals("eReader 1.0")) {
                        JSONObject book = new JSONObject();
                        book.put("id", bookObj.getId());
                        book.put("bookStatus", bookObj.getBookStatus());
                        book.put("subscriptions", bookObj.getSubscriptionIdsJson());
                        book.put("version", bookObj.getVersion());
                        JSONObject locationObj = parseJsonOrNull(bookObj.getLastReadLocation());
                        if (locationObj != null && locationObj.has("timestamp")) {
                            book.put("lastReadLocation", locationObj);
                        }
                        books.put(book);
                    }
                }
            }
            payload.put("books", books);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    /**
     * Returns null for null, empty or unparsable input instead of throwing.
     */
    private JSONObject parseJsonOrNull(String data) {
        JSONObject json = null;
        if (!(data == null || data.equals(""))) {
            try {
                json = new JSONObject(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Despite its name, resets both detail statuses to 0 and deletes the book's database row,
     * passing resetMarker on to the database.
     */
    public void markBookRead(String bookId, Boolean resetMarker) {
        setBookDetailStatus(bookId, 0, 0);
        this.db.deleteBook(bookId, resetMarker);
    }

    /**
     * resetBookDetails passes an ISBN here, and it is used as given to delete asset rows.
     */
    public void clearCache(String bookId) {
        this.db.deleteAssetsByIsbn(bookId);
    }

    /**
     * For a known book, every book id sharing its ISBN is reset: the ISBN's asset files and rows
     * are deleted once, the master's detail flag is set to 0, each sibling whose pending update is
     * type 1 (first version part changed, per compareVersions) has its database row deleted, and
     * every sibling has its data cleared and a new download started.
     */
    public void resetBookDetails(String bookId) {
        if (bookId != null && !bookId.equals("")) {
            Book masterBook = findBookById(bookId);
            if (masterBook != null) {
                ArrayList<String> siblingIds = this.db.getBookIdsByIsbn(masterBook.getIsbn());
                if (siblingIds != null) {
                    int siblingCount = siblingIds.size();
                    BookDownloadProxy dm = (BookDownloadProxy) this.facade.k("DOWNLOAD_PROXY");
                    dm.clearAssetFiles(masterBook.getIsbn());
                    dm.deleteAssetFiles(masterBook.getIsbn());
                    clearCache(masterBook.getIsbn());
                    JSONObject status = new JSONObject();
                    try {
                        status.put("isBookDetailPopulated", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    masterBook.setSearchDbStatus(0);
                    this.db.loadExtraParamsFromLibrary(bookId, "isBookDetailPopulated", status);
                    for (int i = 0; i < siblingCount; i++) {
                        Book book = findBookById((String) siblingIds.get(i));
                        if (book.getUpdateRequiredType() == 1) {
                            markBookRead(book.getId(), Boolean.valueOf(true));
                        }
                        clearBookData(book);
                        dm.startDownload(book.getId());
                    }
                }
            }
        }
    }

    /**
     * Returns the book to its not-downloaded state: detail, download, mode and read count set to
     * 0, the download and search statuses persisted as 0, and TOC, enrichments and glossary
     * emptied.
     */
    private void clearBookData(Book book) {
        String id = book.getId();
        book.setBookDetailStatus(0);
        book.setDownloadStatus(0);
        book.setMode(0);
        this.db.updateLibraryDownloadStatus(Integer.valueOf(0), id);
        book.setReadCount(0);
        this.db.updateSearchDbStatus(Integer.valueOf(0), id);
        book.getTocEntries().clear();
        book.getEnrichmentData().clear();
        book.getGlossary().clear();
    }

    /**
     * Both statuses are persisted together under one key and then set on the in-memory book; the
     * id has to belong to a known book.
     */
    public void setBookDetailStatus(String bookId, int searchDBStatus, int saveSyncStatus) {
        Book book = findBookById(bookId);
        JSONObject ob = new JSONObject();
        try {
            ob.put("isSaveSyncPopulated", saveSyncStatus);
            ob.put("isBookDetailPopulated", searchDBStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.db.loadExtraParamsFromLibrary(bookId, "bookDetailAndSaveSync", ob);
        book.setSearchDbStatus(searchDBStatus);
        book.setSaveSyncStatus(saveSyncStatus);
    }

    /**
     * Builds a new list, so licenses held before are dropped.
     */
    private void applyMemberships(JSONArray membershipArr) {
        this.memberships = new ArrayList();
        try {
            for (int i = 0; i < membershipArr.length(); i++) {
                addMembershipObject((JSONObject) membershipArr.get(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the current user's id to the JSON object itself when it lacks one, then appends a
     * License built from it.
     */
    private void addMembershipObject(JSONObject membershipObj) {
        if (this.memberships == null) {
            this.memberships = new ArrayList();
        }
        if (!membershipObj.has("userId")) {
            try {
                membershipObj.put("userId", this.user.getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        License license = new License();
        license.fromJson(membershipObj);
        this.memberships.add(license);
    }

    /**
     * Exact, case-sensitive type match; null when nothing is loaded or no license has that type.
     */
    public License findMembership(String type) {
        if (this.memberships == null) {
            return null;
        }
        for (int i = 0; i < this.memberships.size(); i++) {
            License license = (License) this.memberships.get(i);
            if (license.getType().equals(type)) {
                return license;
            }
        }
        return null;
    }

    /**
     * Each license rebuilds the list for its type from books; types other than the four known ones
     * are ignored, and a type with no license keeps its previous list, which may still be null or
     * filtered. Any exception is logged and leaves the lists as far as they got.
     */
    public void groupBooksByType() {
        try {
            if (this.memberships == null) {
                return;
            }
            for (int i = 0; i < this.memberships.size(); i++) {
                String version = ((License) this.memberships.get(i)).getType();
                ArrayList<Book> books = filterBooksByType(version);
                if (version.equals("portal")) {
                    this.portalBooks = new ArrayList();
                    this.portalBooks = books;
                } else if (version.equals("library")) {
                    this.libraryBooks = new ArrayList();
                    this.libraryBooks = books;
                    // placeholder entry with id "0" closes the library list
                    Book libraryMarker = new Book();
                    libraryMarker.setId("0");
                    libraryMarker.updateFromJson(new JSONObject().put("id", "0").put("title", ""));
                    this.libraryBooks.add(libraryMarker);
                } else if (version.equals("organization")) {
                    this.organizationBooks = new ArrayList();
                    this.organizationBooks = books;
                } else if (version.equals("eReader 1.0")) {
                    this.readerBooks = new ArrayList();
                    this.readerBooks = books;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getLastIndex() {
        return this.lastIndex;
    }

    /**
     * For example three library books plus the marker give a size of 4 and lastIndex 3; the index
     * is unchanged while libraryBooks is null.
     */
    private void updateLastIndex() {
        if (this.libraryBooks == null) {
            return;
        }
        this.lastIndex = this.libraryBooks.size() - 1;
    }

    /**
     * Keeps books holding a subscription of the given type; in student plan mode a book must also
     * be in planBooks.
     */
    private ArrayList<Book> filterBooksByType(String type) {
        ArrayList<Book> filteredBooks = new ArrayList();
        for (int i = 0; i < this.books.size(); i++) {
            Book swapData = (Book) this.books.get(i);
            ArrayList<Subscription> swapSubs = swapData.getSubscriptions();
            if (swapSubs != null) {
                for (int s = 0; s < swapSubs.size(); s++) {
                    if (((Subscription) swapSubs.get(s)).getType().equals(type)) {
                        if (this.fromPlan && this.fromStudent) {
                            if (this.planBooks.contains(swapData.getId())) {
                                filteredBooks.add(swapData);
                            }
                        } else {
                            filteredBooks.add(swapData);
                        }
                    }
                }
            }
        }
        return filteredBooks;
    }

    /**
     * Keys are the membership list and the four groups, named after their membership types.
     */
    private JSONObject buildBookshelfJson() {
        JSONObject bookshelf = new JSONObject();
        try {
            bookshelf.put("membership", this.memberships);
            bookshelf.put("portal", this.portalBooks);
            bookshelf.put("library", this.libraryBooks);
            bookshelf.put("organization", this.organizationBooks);
            bookshelf.put("eReader 1.0", this.readerBooks);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bookshelf;
    }

    /**
     * Sorts the four groups in place by trimmed, lower-cased title, ascending for "ascending" and
     * descending for any other value; an empty title compares equal to everything, which includes
     * the library marker. Always returns 0.
     */
    public int sortByName(final String order) {
        ArrayList<Book>[] sortGroups = new ArrayList[]{this.libraryBooks, this.portalBooks, this.organizationBooks, this.readerBooks};
        for (int a = 0; a < 4; a++) {
            ArrayList<Book> group = sortGroups[a];
            if (group != null) {
                try {
                    Collections.sort(group, new Comparator<Book>() {
                        public int compare(Book book1, Book book2) {
                            String bookName1 = book1.getTitle().trim().toLowerCase();
                            String bookName2 = book2.getTitle().trim().toLowerCase();
                            int val = 0;
                            if (bookName1.equals("") || bookName2.equals("")) {
                                return 0;
                            }
                            if (order.equals("ascending")) {
                                val = bookName1.compareTo(bookName2);
                            } else {
                                val = bookName2.compareTo(bookName1);
                            }
                            return val;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * Sorts each group in place, newest subscription start first: starts of 1000 and 2000 ms put
     * the 2000 book ahead. A book missing that group's subscription, or a start that parses to 0,
     * compares as equal. Always returns 0.
     */
    public int sortByTimestamp() {
        ArrayList<Book>[] sortGroups = new ArrayList[]{this.libraryBooks, this.portalBooks, this.organizationBooks, this.readerBooks};
        String[] groupIds = new String[]{"library", "portal", "organization", "eReader 1.0"};
        for (int a = 0; a < 4; a++) {
            ArrayList<Book> group = sortGroups[a];
            if (group != null) {
                this.sortGroup = groupIds[a];
                try {
                    Collections.sort(group, new Comparator<Book>() {
                        public int compare(Book book1, Book book2) {
                            int val = 0;
                            try {
                                Subscription subData1 = book1.findSubscription(BookshelfPresenter.this.sortGroup);
                                Subscription subData2 = book2.findSubscription(BookshelfPresenter.this.sortGroup);
                                if (subData1 == null || subData2 == null) {
                                    return 0;
                                }
                                String start1 = subData1.getStartDate();
                                String start2 = subData2.getStartDate();
                                AppUtils utils = AppUtils.getInstance();
                                Long subscriptionStart1 = utils.parseDateToMillis(start1);
                                Long subscriptionStart2 = utils.parseDateToMillis(start2);
                                if (subscriptionStart1.longValue() == 0 || subscriptionStart2.longValue() == 0) {
                                    return 0;
                                }
                                val = subscriptionStart2.compareTo(subscriptionStart1);
                                return val;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return 0;
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * Sorts each group in place by the timestamp inside lastReadLocation, most recent first; books
     * without one pass an empty string to the parser, and any parse exception makes the pair
     * compare equal.
     */
    public void sortByLastRead() {
        ArrayList<Book>[] sortGroups = new ArrayList[]{this.libraryBooks, this.portalBooks, this.organizationBooks, this.readerBooks};
        String[] groupIds = new String[]{"library", "portal", "organization", "eReader 1.0"};
        for (int a = 0; a < 4; a++) {
            ArrayList<Book> group = sortGroups[a];
            if (group != null) {
                this.sortGroup = groupIds[a];
                try {
                    Collections.sort(group, new Comparator<Book>() {
                        public int compare(Book book1, Book book2) {
                            int val = 0;
                            try {
                                String lastRead1 = BookshelfPresenter.this.timestamp(book1);
                                String lastRead2 = BookshelfPresenter.this.timestamp(book2);
                                AppUtils utils = AppUtils.getInstance();
                                Long data1 = utils.parseZonedDateToMillis(lastRead1);
                                Long data2 = Long.valueOf(utils.parseZonedDateToMillis(lastRead2));
                                val = data2.compareTo(data1);
                                return val;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return 0;
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the "timestamp" field of the book's lastReadLocation JSON, or an empty string when
     * the location is empty, unparsable or has no timestamp.
     */
    private String timestamp(Book book2) {
        String val = "";
        String position = book2.getLastReadLocation();
        if (!(position == null || position.equals(""))) {
            try {
                JSONObject location = new JSONObject(position);
                if (location.has("timestamp")) {
                    val = location.getString("timestamp");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return val;
    }

    /**
     * With more than one subscription, only the first library subscription is dropped, the
     * remaining ids are persisted and the book leaves the library list; with one or none, the book
     * also loses its files and database row and is removed from books.
     */
    public void removeSubscription(String bookId) {
        Book book = findBookById(bookId);
        ArrayList<Subscription> subscriptions = book.getSubscriptions();
        int subCount = subscriptions.size();
        if (subCount > 1) {
            for (int i = 0; i < subCount; i++) {
                if (((Subscription) subscriptions.get(i)).getType().equals("library")) {
                    subscriptions.remove(i);
                    break;
                }
            }
            JSONArray subscIdsArr = book.getSubscriptionIdsJson();
            JSONObject ob = new JSONObject();
            try {
                ob.put("subscriptions", subscIdsArr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.db.loadExtraParamsFromLibrary(book.getId(), "subscriptions", ob);
            removeFromLibrary(bookId);
            return;
        }
        removeFromLibrary(bookId);
        BookDownloadProxy dm = (BookDownloadProxy) OpenPageFacade.getInstance().k("DOWNLOAD_PROXY");
        dm.clearBookFiles(bookId, Boolean.valueOf(false));
        dm.deleteBookById(bookId);
        this.db.deleteBook(bookId, Boolean.valueOf(false));
        this.books.remove(book);
    }

    /**
     * Removes the first library entry with that exact id and recomputes lastIndex.
     */
    private void removeFromLibrary(String bookId) {
        for (int i = 0; i < this.libraryBooks.size(); i++) {
            if (((Book) this.libraryBooks.get(i)).getId().equals(bookId)) {
                this.libraryBooks.remove(i);
                break;
            }
        }
        updateLastIndex();
    }

    /**
     * Regroups only when the query changes, because applySearchFilter narrows the current lists
     * and a new query must start from the full groups.
     */
    public void searchBooks(String query) {
        if (!this.searchQuery.equals(query)) {
            groupBooksByType();
        }
        this.searchQuery = query;
        applySearchFilter();
        b("bookshelfSearchActionPerformed", buildBookshelfJson());
    }

    /**
     * Replaces each non-null group with its filtered copy; an empty query leaves the groups
     * untouched.
     */
    public void applySearchFilter() {
        if (!this.searchQuery.equals("")) {
            this.portalBooks = filterBySearch(this.portalBooks);
            this.libraryBooks = filterBySearch(this.libraryBooks);
            this.organizationBooks = filterBySearch(this.organizationBooks);
            this.readerBooks = filterBySearch(this.readerBooks);
        }
    }

    /**
     * Reports whether the organization group has books, and only while membershipEnabler is false;
     * otherwise it is false.
     */
    public boolean hasReaderBooks() {
        if (!this.membershipEnabler.booleanValue() && this.organizationBooks != null) {
            return this.organizationBooks.size() > 0;
        }
        return false;
    }

    /**
     * Case-insensitive substring match on ISBN, author, title and description (a null description
     * counts as empty); for example "bio" keeps a book titled "Biology". The library marker with
     * id "0" is always kept, and a null group stays null.
     */
    private ArrayList<Book> filterBySearch(ArrayList<Book> books) {
        String query = this.searchQuery.toLowerCase();
        if (books == null) {
            return null;
        }
        ArrayList<Book> filtered = new ArrayList();
        int count = books.size();
        for (int i = 0; i < count; i++) {
            Book book = (Book) books.get(i);
            if (book.getId().equals("0")) {
                filtered.add(book);
            } else {
                String isbn = book.getIsbn().toLowerCase();
                String author = book.getAuthor().toLowerCase();
                String title = book.getTitle().toLowerCase();
                String description = book.getDescription() != null ? book.getDescription().toLowerCase() : "";
                if (isbn.contains(query) || author.contains(query) || title.contains(query) || description.contains(query)) {
                    filtered.add(book);
                }
            }
        }
        return filtered;
    }

    /**
     * Does not regroup; clearing the query only raises refreshNeeded for the next server refresh.
     */
    public void setSearchQuery(String query) {
        this.searchQuery = query;
        if (query.equals("")) {
            this.refreshNeeded = Boolean.valueOf(true);
        }
    }

    public String getSearchQuery() {
        return this.searchQuery;
    }

    /**
     * Resets the query and rebuilds the unfiltered groups before emitting them to b.
     */
    public void clearSearch() {
        this.searchQuery = "";
        groupBooksByType();
        updateLastIndex();
        b("bookshelfSearchActionPerformed", buildBookshelfJson());
    }

    /**
     * Regroups from books without re-applying an active search, then emits the result to b.
     */
    public void refreshBookshelf() {
        groupBooksByType();
        updateLastIndex();
        b("UPDATED_BOOKSHELF", buildBookshelfJson());
    }

    /**
     * Posts the code, and the book id when one is given, to the redeem endpoint; the response goes
     * to handleRedeemResponse.
     */
    public void redeemCode(final String code, final boolean isFromRedeem, final String bookId) {
        new BookshelfAsyncTask() {
            private JSONArray requestArray = null;
            private JSONObject requestObject = null;

            @Override
            protected Object doInBackground(Object[] params) {
                return doRequest((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onPostExecute((String) result);
            }

            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                BookshelfPresenter.this.handleRedeemResponse(result, isFromRedeem);
            }

            protected String doRequest(Void... v) {
                HttpClient2 httpClient = new HttpClient2();
                JSONObject payload = new JSONObject();
                try {
                    payload.put("code", code);
                    if (bookId != null) {
                        payload.put("bookId", bookId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return httpClient.post(ApiUrls.redeemUrl(), payload.toString(), null);
            }
        }.execute(new Void[0]);
    }

    /**
     * Returns false for an empty body or one carrying an error, which is handed to facade.a;
     * otherwise asks the facade for a bookshelf update, tagged as coming from the redeem screen
     * when isFromRedeem is true, and returns true.
     */
    protected boolean handleRedeemResponse(String data, boolean isFromRedeem) {
        if (data == null || data.trim().length() <= 0) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(data);
            if (json.has("error")) {
                String errorObj = json.optString("error");
                String msg = json.optString("message");
                this.facade.a("INITIALIZE_EXCEPTION_HANLDER", errorObj, msg);
                return false;
            }
            if (isFromRedeem) {
                this.facade.a("checkNetworkStatusForBookshelfUpdate", "isFromRedeemScreen");
            } else {
                this.facade.l("checkNetworkStatusForBookshelfUpdate");
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        return true;
    }

    /**
     * Together with setStudentFilter, limits grouping to planBooks and lets a newly added book
     * trigger a plan re-fetch.
     */
    public void setPlanFilter(boolean enabled) {
        this.fromPlan = enabled;
    }

    public void setStudentFilter(boolean enabled) {
        this.fromStudent = enabled;
    }

    /**
     * In redeem mode the bookshelf save clears the stored reader library first, and refreshes
     * replace all reader-type books.
     */
    public void setRedeemMode(Boolean redeem) {
        this.isFromRedeem = redeem;
    }

    /**
     * Returns the book's stored download status from the database, not a list position.
     */
    public int getBookIndex(String bookId) {
        return this.db.getLibraryDownloadStatus(bookId);
    }
}
