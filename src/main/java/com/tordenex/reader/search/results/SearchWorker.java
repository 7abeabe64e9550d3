/*
 * Runs a text search over a book's text, enrichments, quizzes and annotations by chaining
 * asynchronous database lookups through Observer callbacks. search stores the query in a fresh or
 * reused SearchResults, and dispatchSearch registers this worker with SearchDatabase or
 * OpenPageDatabase. update unregisters it and sends the event payload to a handler, which filters
 * the items on a new thread with a case-insensitive, regex-escaped query. For type "all" each
 * handler starts the next lookup in the order book text, enrichments, quizzes, annotations;
 * otherwise the handler ends the search through notifyResults. results, searchType, matchSubstring
 * and the context widths are shared with those threads.
 */
package com.tordenex.reader.search.results;

import android.util.Log;

import com.taldatra.event.DataEvent;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.OpenPageDatabase;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.BookshelfPresenter;
import com.tordenex.main.user.DownloadItem;
import com.tordenex.main.user.Resource;
import com.tordenex.reader.annotation.model.AnnotationController;
import com.tordenex.reader.annotation.model.AnnotationRecord;
import com.tordenex.reader.annotation.model.AudioTrack;
import com.tordenex.reader.annotation.model.FileAnnotation;
import com.tordenex.reader.annotation.model.HyperlinkAnnotation;
import com.tordenex.reader.annotation.model.LinkItem;
import com.tordenex.reader.annotation.model.NoteAnnotation;
import com.tordenex.reader.search.SearchDatabase;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.a.a.a.b.h;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchWorker extends org.a.a.a.c.e.a_2 implements Observer,
		h {
	private SearchResults results = new SearchResults();
	private SearchDatabase searchService;
	private OpenPageDatabase controller;
	private org.a.a.a.c.b.a_2 registry;
	private Book library;
	private String searchType;
	/**
	 * Excerpt context widths in characters; they stay 0 until setExcerptRange is called, which
	 * gives excerpts holding just the matched text.
	 */
	private int contextBefore;
	private int contextAfter;
	private AnnotationController annotationStore;
	
	/**
	 * True matches the query anywhere in the text; false wraps the pattern in \b so the query must
	 * start and end on word boundaries.
	 */
	private Boolean matchSubstring = true;

	public SearchWorker(String name) {
		super(name);
	}

	@Override
	public void a(String facadeRegKey) {
		f_2 = facadeRegKey;
	}

	/**
	 * Must run before search, since it sets searchService, controller and library, which every
	 * later step uses; the book is read once here, so later searches use the book that was current
	 * at this call.
	 */
	@Override
	protected void b(String searchServiceKey) {
		super.b(searchServiceKey);
		
		searchService = SearchDatabase.getInstance();
		
		controller = OpenPageDatabase.getInstance();
		
		registry = OpenPageFacade.getInstance();
		library = ((BookshelfPresenter) registry.k("LIBRARY_PROXY"))
				.getCurrentBook();
	}

	public void setExcerptRange(int before, int after) {
		contextBefore = before;
		contextAfter = after;
	}

	@Override
	public void update(Observable o, Object arg) {
		// The payload is assumed to be an ArrayList of JSONObject. Removing the observer first
		// means each registration serves a single event, and each handler registers again for the
		// next step of an "all" search.
		DataEvent event = (DataEvent)arg;
		String eventName = event.name;
		searchService.removeObserver(this);
		ArrayList<JSONObject> _res = (ArrayList<JSONObject>)event.payload;
		
		if(eventName.equals("bookSearchDataFetched")) {
			handleBookTextResults(_res);
		}else if(eventName.equals("enrichmentsSearchDataFetched")) {
			handleEnrichmentResults(_res);
		} else if(eventName.equals("quizSearchDataFetched")) {
			handleQuizResults(_res);
		}else if(eventName.equals("annotationsSearchResultsFetched")){
			// Annotation results come from OpenPageDatabase, so the observer is removed there as
			// well.
			controller.removeObserver(this);
			handleAnnotationResults(_res);
		}
	}

	private void handleQuizResults(final ArrayList<JSONObject> items) {
		// The filtering runs on its own thread, so the result and the next lookup happen off the
		// thread that delivered the event.
		new Thread(new Runnable() {
			public void run() {
				JSONArray results = new JSONArray();
				if(items != null) {
					int len = items.size();
					for(int i = 0;i < len;i++) {
						try {
							JSONObject obj = items.get(i);
							String quizJson = obj.getString("description");
							String quiz_id = obj.getString("id");
							String flags = "";
							if(matchSubstring) {
								flags = "";
							} else {
								flags = "\\b";
							}
							
							String query = SearchWorker.this.results.getQuery();
							// The escaped query is matched as literal text; for example "1+1"
							// becomes "1\+1" and matches only that string.
							query = flags+escapeRegex(query)+flags;
							final Pattern searchExp = Pattern.compile(query,Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
							
							final Matcher matcher = searchExp.matcher(quizJson);
							
							if(matcher.find()) {
								// A matched id is turned into a glossary entry; if the entry is
								// not found, the item is dropped.
								Resource resource = library.findGlossaryEntry(quiz_id);
								if(resource != null) {
									JSONObject jsonObj = new JSONObject(resource.toJson());
									results.put(jsonObj);
								}
							}
						} catch(JSONException e) {
							// An item without a description or id is skipped, and the loop goes on
							// to the rest.
							e.printStackTrace();
						}
					}
				}
				SearchWorker.this.results.setQuiz(results);
				// In an "all" search quizzes are the third step, so annotations are searched next
				// through controller.
				if(searchType.equals("all")) {
					controller.addObserver(SearchWorker.this);
					controller.searchAnnotations(SearchWorker.this.results.getQuery());
				} else {
					notifyResults();
				}
			}
	    }).start();
	}

	private void handleEnrichmentResults(final ArrayList<JSONObject> items) {
		
		new Thread(new Runnable() {
			public void run() {
				JSONArray results = new JSONArray();
				if(items != null) {
					int len = items.size();
					for(int i = 0;i < len;i++) {
						try {
							JSONObject obj = items.get(i);
							String description = obj.getString("description");
							String description_id = obj.getString("id");
							String flags = "";
							if(matchSubstring) {
								flags = "";
							} else {
								flags = "\\b";
							}
							
							String query = SearchWorker.this.results.getQuery();
							query = flags+escapeRegex(query)+flags;
							final Pattern searchExp = Pattern.compile(query,Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
							
							final Matcher matcher = searchExp.matcher(description);
							
							if(matcher.find()) {
								// A match is kept only if the id resolves to enrichment data in
								// the current book.
								DownloadItem resource = library.findEnrichmentData(description_id);
								if(resource != null) {
									JSONObject jsonObj = new JSONObject(resource.toJson());
									results.put(jsonObj);
								}
							}
						} catch(JSONException e) {
							e.printStackTrace();
						}
					}
				}
				SearchWorker.this.results.setEnrichments(results);
				// The second step of an "all" search, which goes on to quizzes.
				if(searchType.equals("all")) {
					searchService.addObserver(SearchWorker.this);
					searchService.searchQuizzes(SearchWorker.this.results.getQuery());
				} else {
					notifyResults();
				}
			}
	    }).start();
	}

	private void handleBookTextResults(final ArrayList<JSONObject> items) {
		new Thread(new Runnable() {
			public void run() {
				JSONArray result = new JSONArray();
				long startTime = System.currentTimeMillis();
				if(items != null) {
					int len = items.size();
					
					String query = escapeRegex(SearchWorker.this.results.getQuery());
					for(int i = 0;i < len;i++) {
						try {
							JSONObject obj = items.get(i);
							String spineId = obj.getString("spineId");
							String text = obj.getString("text");
							
							String flags = "";
							if(matchSubstring) {
								flags = "";
							} else {
								flags = "\\b";
							}
							
							// Worked example with contextBefore = contextAfter = 3, query "cat"
							// and substring mode: the pattern is "(.){0,3}?(cat)(.){0,3}". On "the
							// cat sat" it matches "he cat sa". The leading context is reluctant, so
							// a match takes the nearest occurrence. '.' does not cross line
							// terminators.
							String queryStr = flags+"(.){0,"+contextBefore+"}?"+flags+"("+query+")"+flags+"(.){0,"+contextAfter+"}"+flags;
							final Pattern searchExp = Pattern.compile(queryStr,Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);
							
							Matcher matcher = searchExp.matcher(text);
							
							int startIndex = 0;
							// find(startIndex) resets the matcher and searches from that index, so
							// every occurrence in one text yields its own excerpt.
							while(matcher.find(startIndex)) {
								JSONObject  resObj = new JSONObject();
								resObj.put("spineId", spineId);
								
								String excerpt = matcher.group()+"...";
								
								resObj.put("excerpt", excerpt);
								result.put(resObj);
								
								// Searching resumes at the end of group 2, the query itself, so
								// the trailing context of one excerpt can appear again in the
								// next. With widths 3 on "cat cat", the first match is "cat ca"
								// ending the query at 3, and the second is " cat".
								startIndex = matcher.end(2);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// The result is written to the outer results field, because the local array is
				// named result.
				results.setBookTexts(result);
				
				long endTime = System.currentTimeMillis();
				Log.d("reader","timeelapsed::"+(endTime-startTime));
				// First step of an "all" search; enrichments come next.
				if(searchType.equals("all")) {
					searchService.addObserver(SearchWorker.this);
					searchService.searchEnrichments(SearchWorker.this.results.getQuery());
				} else {
					notifyResults();
				}
			}
	    }).start();
		
	}
	
	// Escapes regex metacharacters and zero-width characters.
	private String escapeRegex(String input) {
		// Each matched character gets a backslash in front through the $1 back-reference; for
		// example "a.b" becomes "a\.b".
		String output = input.replaceAll("([\\\\\\.\\[\\]\\{\\}\\(\\)\\*\\+\\?\\^\\$\\|\u200c\u200b])", "\\\\$1");
		return output;
	}
	
    private void handleAnnotationResults(final ArrayList<JSONObject> items) {

        // Fetched once, on the calling thread, the first time annotations are searched, then
        // reused.
        if(annotationStore==null)
            annotationStore = (AnnotationController)registry.k("ANNOTATION_PROXY");

        new Thread(new Runnable() {
            public void run() {
                JSONArray result = new JSONArray();
                if(items!=null){
                    int len = items.size();
                    String searchText = results.getQuery();
                    for(int i=0;i<len;i++) {
                        try {
                            JSONObject obj = items.get(i);
                            String ann_id = obj.getString("id");
                            // Ids with no stored annotation are skipped.
                            AnnotationRecord record = annotationStore.findAnnotation(ann_id);

                            if(record!=null){
                                // Only these five types give searchable text; any other type is
                                // searched as an empty string.
                                String text="";
                                String type = record.getType();
                                if(type.equals("note")){
                                    text = ((NoteAnnotation)record).getNoteText();
                                }else if(type.equals("weblink")){
                                    text = ((LinkItem)record).getLabel();
                                }else if(type.equals("hyperlink")){
                                    text = ((HyperlinkAnnotation)record).getLabel();
                                }else if(type.equals("voice")){
                                    text = ((AudioTrack)record).getLabel();
                                }else if(type.equals("file")){
                                    text = ((FileAnnotation)record).getLabel();
                                }

                                String query = escapeRegex(searchText);
                                String flags = "";
                                if(matchSubstring) {
                                    flags = "";
                                } else {
                                    flags = "\\b";
                                }
                                // Unlike the book-text pattern, the leading context is greedy and
                                // the query is not a group; only the first match in each
                                // annotation is used.
                                String queryStr = flags+"(.){0,"+contextBefore+"}"+flags+query+flags+"(.){0,"+contextAfter+"}"+flags;
                                final Pattern searchExpr = Pattern.compile(queryStr,Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);

                                Matcher matcher = searchExpr.matcher(text);
                                if(matcher.find()){
                                    String excerpt = matcher.group()+"...";
                                    // The record's JSON is parsed again from its string form, and
                                    // the excerpt is added to that parsed object.
                                    JSONObject resultObj = new JSONObject(record.toJson().toString());
                                    resultObj.put("excerpt", excerpt);
                                    result.put(resultObj);
                                }
                            }
                        } catch(JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                results.setAnnotations(result);
                // The annotation step is always the last one, so it notifies in both single and
                // "all" searches.
                notifyResults();
            }
        }).start();
    }
	
	/**
	 * matchSubstring is updated before the cache check, so it applies to any lookup this call
	 * starts.
	 */
	public void search(String searchType, String query, Boolean matchSubstring) {
		this.matchSubstring = matchSubstring;
		// With the same query and a single type, earlier arrays are kept and only the asked-for
		// type is fetched again.
		if(results.getQuery().equals(query) && !searchType.equals("all")) {
			this.searchType = searchType;

			// A cached array is returned at once, except for annotations, which are always
			// searched again. For example, two quiz searches for "cat" query the database only
			// once.
			if(results.hasResults(searchType) && !searchType.equals("annotations")) {
				notifyResults(); 
				return;
			} else {
				dispatchSearch();
			}
		} else {
			// A new query or an "all" search starts from an empty SearchResults, so no arrays from
			// before are shown.
			results = new SearchResults();
			this.searchType = searchType;
			results.setQuery(query);
			dispatchSearch();
		}
	}

	private void dispatchSearch() {
		String query = results.getQuery();
		// An "all" search starts with the book text; the handlers start the other three steps in
		// turn.
		if(searchType.equals("booktext")||searchType.equals("all")) {
			searchService.addObserver(this);
			searchService.searchBook(query);
		} else if(searchType.equals("quiz")) {
			searchService.addObserver(this);
			searchService.searchQuizzes(query);
		} else if(searchType.equals("enrichments")) {
			searchService.addObserver(this);
			searchService.searchEnrichments(query);
		}else if(searchType.equals("annotations")){
            controller.addObserver(this);
            controller.searchAnnotations(query);
        }
	}

	private void notifyResults() {
		// Passes the HANDLE_SEARCH_RESULTS key and the current search type to the inherited b.
		b("HANDLE_SEARCH_RESULTS", searchType);
	}
	
	public SearchResults getResults() {
		return results;
	}

	public void clearResults() {
		// Clears the existing object in place, so callers still holding getResults see the cleared
		// arrays.
		results.setQuery("");
		results.setBookTexts((JSONArray) null);
		results.setEnrichments((JSONArray) null);
		results.setQuiz(null);
		results.setAnnotations(null);
	}
	
	public Boolean getSearchStatus() {
		Boolean status = false;
		// Gives false until b has set searchService.
		if(searchService!=null) status = searchService.isAvailable();
		return status;
	}
}
