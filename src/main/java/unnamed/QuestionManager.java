package unnamed;

import android.content.Context;

import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;
import java.util.Collections;

/**
 * deals with questions and posts stored locally
 * <p>
 * 将本地保存的问题与解答整理，按照时间顺序添加进 ArrayList resultCache 中。
 * <p>
 * singleton
 * @see AppDatabaseHelper
 */
public class QuestionManager {
	//=========================================== variables =====
	private static final String TAG = "QuestionManager";
	/**
	 * One list shared by getMergedHistory and filterResults. Each call clears and refills it and
	 * returns this same object, so a list handed out earlier changes on the next call.
	 */
	static ArrayList<Object> resultCache;//Question or post as result
	static QuestionManager instance;
	static final Object LOCK = new Object();

	//=========================================== methods =====
	/**
	 * singleton
	 */
	public static QuestionManager getInstance() {
		// resultCache is created only together with the first instance, inside the lock, so it
		// exists once getInstance has returned.
		synchronized (LOCK) {
			if (instance != null) {
				return instance;
			}
			instance = new QuestionManager();

			resultCache = new ArrayList<Object>();
		}
		return instance;
	}

	/**
	 * search the question by id in AppDatabaseHelper
	 * @param search_result_question_id question search result id
	 */
	public Question getQuestionById(long search_result_question_id, Context context) {
		// Every lookup opens the "video_storage" helper for the current user id and closes it
		// before returning.
		AppDatabaseHelper appDataHelper = AppDatabaseHelper.getInstance(context, "video_storage", UserInfo.getInstance().userID);
		Question question = appDataHelper.findQuestionBySearchResultId(search_result_question_id);
		appDataHelper.closeDatabase();
		return question;
	}
	
	/**
	 * search for Question result by post in AppDatabaseHelper
	 * 通过post找到question id，返回对应question
	 * @see #getQuestionById
	 */
	public Question getQuestionByPost(Post post, Context context) {
		return getQuestionById(post.search_result_question_id, context);
	}

	/**
	 * search for Post result by question
	 * 通过question id,在appDataHelper中通过循环查找新建对应post
	 */
	public Post getPostBySearchResultId(int searchResultId, Context context) {
		// Loads every post and scans them in order. The first post whose search_result_question_id
		// matches wins, and null is returned when none does.
		AppDatabaseHelper appDataHelper = AppDatabaseHelper.getInstance(context, "video_storage", UserInfo.getInstance().userID);
		//load all posts
		ArrayList<Post> posts = new ArrayList<Post>();
		appDataHelper.loadAllPosts(posts);
		//search post by question id
		Post post_result = null;
		for (int i = 0; i < posts.size(); i++) {
			if (posts.get(i).search_result_question_id == searchResultId) {
				post_result = posts.get(i);
				break;
			}
		}

		appDataHelper.closeDatabase();
		return post_result;
	}

	/**
	 * search Post result by post id
	 * 通过post id, 通过appDataHelper中的getPostById返回post
	 */
	public Post getPostById(long postId, Context context) {
		AppDatabaseHelper appDataHelper = AppDatabaseHelper.getInstance(context, "video_storage", UserInfo.getInstance().userID);
		Post post_result = appDataHelper.getPostById(postId);
		appDataHelper.closeDatabase();
		return post_result;
	}

	/**
	 * merge history questions with posts
	 * <p>
	 * questions whose post is stored are left out, so just one of them is kept;
	 * when not logged in, only the questions of the current user id are kept;
	 * posts and questions are then merged according to submit/create time to make up
	 * the final result
	 * @return merged results, held in resultCache
	 */
	public ArrayList<Object> getMergedHistory(Context context) {
		ArrayList<Post> posts = loadPosts(context);
		ArrayList<Question> questions = loadQuestions(context);
		
		//新建list mergedQuestions存储排除了未回复登录用户问题的结果
		ArrayList<Question> mergedQuestions = new ArrayList<Question>();
		AppDatabaseHelper appDataHelper = AppDatabaseHelper.getInstance(context.getApplicationContext(), "video_storage", UserInfo.getInstance().userID);
		for (int i = 0; i < questions.size(); i++) {
			Question question = questions.get(i);
			// A question with a nonzero search result id is kept only while no post carries the
			// same id. A question whose id is 0 is always kept.
			if (question.getSearchResultQuestionId() != 0) {// questions
																					// sent
																					// by
																					// others
				boolean found = false;
				// Each such question scans all posts, so the cost grows with questions times
				// posts.
				for (int index = posts.size() - 1; index >= 0; index--) {
					if (posts.get(index).getSearchResultQuestionId() == question.getSearchResultQuestionId()) {// answered
																													// question
						found = true;
						break;
					}
				}
				if (found == false) {// unanswered question, add it
					mergedQuestions.add(question);
				}
			} else {// own questions
				mergedQuestions.add(question);
			}
		}
		appDataHelper.closeDatabase();
		int user_id = UserInfo.getInstance().userID;
		// load my questions
		//流程2：对已登录用户，添加其自身未回复问题
		if (user_id != -1 && user_id != 0) {
			ArrayList<Question> myQuestions = loadUserQuestions(context);
			for (int i = 0; i < myQuestions.size(); i++) {
				Question myQuestion = myQuestions.get(i);
				if (myQuestion.getSearchResultQuestionId() != 0) {// questions
																					// sender
																					// by
																					// others
					boolean found = false;
					for (int index = posts.size() - 1; index >= 0; index--) {
						if (posts.get(index).getSearchResultQuestionId() == myQuestion.getSearchResultQuestionId()) {// answered
																														// question
							found = true;
							break;
						}
					}
					if (found == false) {// unanswered question, add it
						//只将该用户的未回答问题添加
						if (myQuestion.getUser().getUserId() == user_id) {
							mergedQuestions.add(myQuestion);
						}
					}
				} else {// own questions
					mergedQuestions.add(myQuestion);
				}
			}
		}
		//时间排序对于非登录用户也适用
		if (mergedQuestions.size()>0) {
			// The merge below takes the larger time first, so it yields newest-first output only
			// if Question and Post both sort by descending time.
			Collections.sort(mergedQuestions);
		}
		if (posts.size() > 0) {
			Collections.sort(posts);
		}
		if (resultCache.size() != 0) {
			resultCache.clear();
		}
		// Not logged in: drop every question whose user id differs from user_id (-1 or 0). Walking
		// backwards keeps remove(i) from shifting items not yet visited, and the sorted order
		// stays intact. getUser() must be non-null here.
		if (user_id == -1 || user_id == 0) {
			for (int i = mergedQuestions.size() - 1; i >= 0; i--) {
				if (mergedQuestions.get(i).getUser().getUserId()!= user_id) {//仅保留该用户自身问题
					mergedQuestions.remove(i);
				}
			}
		}
		//流程3：一种情况导致，这个AryList可能为0，另外一个分支时不可能为0.总之，当两个都为0，那么直接返回，如果
		//有一个不是0，就走下面的简单归并原则吧
		if (mergedQuestions.size() <= 0) {
			resultCache.addAll(posts);
		} else if (posts.size() <= 0) {
			resultCache.addAll(mergedQuestions);
		} else {//流程4
			int i = 0, j = 0;
			int sizep = posts.size();
			int sizeq = mergedQuestions.size();
			while (i < sizep && j < sizeq) {
				// Ties go to the post: with a post at 100 and a question at 100, the post comes
				// first.
				if (posts.get(i).getSubmitTime() >= mergedQuestions.get(j).getCreateTime()) {
					resultCache.add(posts.get(i));
					i++;
				} else {
					resultCache.add(mergedQuestions.get(j));
					j++;
				}
			}
			// Once one list is used up, the rest of the other is already in order and is appended
			// unchanged.
			if (i < sizep) {
				while (i < sizep) {
					resultCache.add(posts.get(i));
					i++;
				}
			} else {//i必然等于sizep
				if (j < sizeq) {
					while (j < sizeq) {
						resultCache.add(mergedQuestions.get(j));
						j++;
					}
				}
			}
		}
		return resultCache;
	}

	/**
	 * Values match the element types held in resultCache: 1 for a question, 0 for a post, -1 for
	 * anything else.
	 */
	public int getItemType(Object item) {
		if (item instanceof Question) {
			return 1;
		} else if (item instanceof Post) {
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * load all questions<br>
	 * 从appDataHelper中读取所有问题
	 */
	private ArrayList<Question> loadQuestions(Context context) {
		ArrayList<Question> questions = new ArrayList<Question>();
		AppDatabaseHelper appDataHelper = AppDatabaseHelper.getInstance(context, "video_storage", UserInfo.getInstance().userID);
		appDataHelper.loadAllQuestions(questions);
		appDataHelper.closeDatabase();
		return questions;
	}

	/**
	 * load all posts<br>
	 * 从appDataHelper中读取所有解析
	 */
	private ArrayList<Post> loadPosts(Context context) {
		ArrayList<Post> posts = new ArrayList<Post>();
		AppDatabaseHelper appDataHelper = AppDatabaseHelper.getInstance(context, "video_storage", UserInfo.getInstance().userID);
		appDataHelper.loadAllPosts(posts);
		appDataHelper.closeDatabase();
		return posts;
	}

	/**
	 * load user questions(the questions that were add by himself) from the data base<br>
	 * 从appDataHelper中读取所有本用户问题
	 */
	private ArrayList<Question> loadUserQuestions(Context context) {
		ArrayList<Question> questions = new ArrayList<Question>();
		AppDatabaseHelper appDataHelper = AppDatabaseHelper.getInstance(context, "video_storage", UserInfo.getInstance().userID);
		appDataHelper.loadUserQuestions(questions);
		appDataHelper.closeDatabase();
		return questions;
	}

	/**
	 * filter posts and questions by subject
	 * <p>
	 * for the subject "其他", only questions without a regular subject are kept
	 * <p>
	 * otherwise posts and questions of the subject are merged by time
	 * @param grade grade of the posts to load
	 * @param subjectFilter subject to filter by
	 * @param type only 1 is filtered, else the last result is returned
	 * @return merged history
	 */
	public ArrayList<Object> filterResults(Context context, String grade, String subjectFilter, int type) {
		// Any type other than 1 returns resultCache untouched, holding whatever the last call left
		// there.
		if (type==1) {
			// subjectFilter must be non-null when type is 1.
			if (subjectFilter.equals("其他")) {
				// Posts are read only to tell answered questions apart; this branch puts no posts
				// in the result.
				ArrayList<Post> posts = loadPosts(context);// only for judging
				// if question is shown in posts
				ArrayList<Question> questions = loadQuestions(context);
				//新建list mergedQuestions存储排除了未回复登录用户问题的结果
				ArrayList<Question> mergedQuestions = new ArrayList<Question>();
				for (int i = 0; i < questions.size(); i++) {
					Question question = questions.get(i);
					if (question.getSearchResultQuestionId() != 0) {// questions
																						// sent
																						// by
																						// others
						boolean found = false;
						for (int index = posts.size() - 1; index >= 0; index--) {
							if (posts.get(index).getSearchResultQuestionId() == question.getSearchResultQuestionId()) {// answered
																															// question
								found = true;
								break;
							}
						}
						if (found == false) {// unanswered question, add it

							mergedQuestions.add(question);
						}
					} else {// own questions
						mergedQuestions.add(question);
					}
				}
				int user_id = UserInfo.getInstance().userID;
				// load my questions
				//流程2：对已登录用户，添加其自身未回复问题
				if (user_id != -1 && user_id != 0) {
					ArrayList<Question> myQuestions = loadUserQuestions(context);
					for (int i = 0; i < myQuestions.size(); i++) {
						Question myQuestion = myQuestions.get(i);
						if (myQuestion.getSearchResultQuestionId() != 0) {// questions
																							// sender
																							// by
																							// others
							boolean found = false;
							for (int index = posts.size() - 1; index >= 0; index--) {
								if (posts.get(index).getSearchResultQuestionId() == myQuestion.getSearchResultQuestionId()) {// answered
																																// question
									found = true;
									break;
								}
							}
							if (found == false) {// unanswered question, add it
								//只将该用户的未回答问题添加
								if (myQuestion.getUser().getUserId()== user_id) {
									mergedQuestions.add(myQuestion);
								}
							}
						} else {// own questions
							mergedQuestions.add(myQuestion);
						}
					}
				}
				//时间排序对于非登录用户也适用
				if (mergedQuestions.size() > 0) {
					Collections.sort(mergedQuestions);
				}
				if (resultCache.size() != 0) {
					resultCache.clear();
				}
				// Unlike getMergedHistory, this branch does not drop other users' questions when
				// nobody is logged in.
				for (int i = 0; i < mergedQuestions.size(); i++) {
					Question question = mergedQuestions.get(i);
					if (question.getSubject() != null) {//流程3：对未回复问题，只留下非正常科目标签的问题
						// These nine names match the subjects in GradeSubjectData. A subject added
						// there must be added here too, or its questions show up under "其他". Kept
						// questions have their subject overwritten with "", which changes the
						// loaded object itself.
						if (!question.getSubject().equals("语文")
								&& !question.getSubject().equals("数学")
								&& !question.getSubject().equals("英语")
								&& !question.getSubject().equals("生物")
								&& !question.getSubject().equals("政治")
								&& !question.getSubject().equals("历史")
								&& !question.getSubject().equals("地理")
								&& !question.getSubject().equals("物理")
								&& !question.getSubject().equals("化学")) {
							question.setSubject("");
							resultCache.add(question);
						}
					} else {//添加空白标签的问题
						resultCache.add(question);
					}
				}
			} else {//只显示指定科目的帖子和问题
				//流程1：搜索帖子，同时找到所有问题，筛选出未回复问题
				ArrayList<Post> posts = loadSearchPosts(context, grade, subjectFilter);
				// filter local unanswered questions which match the same rule
				ArrayList<Question> questions = loadQuestions(context);
				//新建list mergedQuestions存储筛选出符合条件的问题
				ArrayList<Question> mergedQuestions = new ArrayList<Question>();
				for (int i = 0; i < questions.size(); i++) {
					Question question = questions.get(i);
					// A question whose id is 0 is kept whatever its subject. One with a nonzero id
					// needs a non-null subject equal to the filter and no answering post.
					if (question.getSearchResultQuestionId() != 0) {// questions
																						// sent
																						// by
																						// others
						boolean found = false;
						for (int index = posts.size() - 1; index >= 0; index--) {
							if (posts.get(index).getSearchResultQuestionId() == question.getSearchResultQuestionId()) {// answered
																															// question
								found = true;
								break;
							}
						}
						if (question.getSubject() != null) {
							if (found == false
									&& question.getSubject().equals(subjectFilter)) {// unanswered
																														// question
								mergedQuestions.add(question);
							}
						}
					} else {// own questions
						mergedQuestions.add(question);
					}
				}
				int user_id = UserInfo.getInstance().userID;
				// load my questions
				if (user_id != -1 && user_id != 0) {
					ArrayList<Question> myQuestions = loadUserQuestions(context);
					for (int i = 0; i < myQuestions.size(); i++) {
						Question myQuestion = myQuestions.get(i);
						if (myQuestion.getSearchResultQuestionId() != 0) {// questions
																							// sender
																							// by
																							// others
							boolean found = false;
							for (int index = posts.size() - 1; index >= 0; index--) {
								if (posts.get(index).getSearchResultQuestionId() == myQuestion.getSearchResultQuestionId()) {// answered
																																// question
									found = true;
									break;
								}
							}
							// Same rule for the user's own list, and the question must also belong
							// to the current user.
							if (myQuestion.getSubject() != null) {
								if (found == false
										&& myQuestion.getUser().getUserId()== user_id
										&& myQuestion.getSubject()
										.equals(subjectFilter)) {// unanswered
																			// question
									mergedQuestions.add(myQuestion);
								}
							}
						} else {// own questions
							mergedQuestions.add(myQuestion);
						}
					}
				}
				//将两个按时间排序
				if (mergedQuestions.size() > 0) {
					Collections.sort(mergedQuestions);
				}
				if (posts.size() > 0) {
					Collections.sort(posts);
				}
				if (resultCache.size() != 0) {
					resultCache.clear();
				}
				//流程2：合并帖子和问题，时间排序
				if (mergedQuestions.size() <= 0) {
					resultCache.addAll(posts);
				} else if (posts.size() <= 0) {
					resultCache.addAll(mergedQuestions);
				} else {
					int i = 0, j = 0;
					int sizep = posts.size();
					int sizeq = mergedQuestions.size();
					while (i < sizep && j < sizeq) {
						// Same merge as getMergedHistory: newest first, with ties going to the
						// post.
						if (posts.get(i).getSubmitTime() >= mergedQuestions.get(j).getCreateTime()) {
							resultCache.add(posts.get(i));
							i++;
						} else {
							resultCache.add(mergedQuestions.get(j));
							j++;
						}
					}
					if (i < sizep) {
						while (i < sizep) {
							resultCache.add(posts.get(i));
							i++;
						}
					} else {//i必然等于sizep
						if (j < sizeq) {
							while (j < sizeq) {
								resultCache.add(mergedQuestions.get(j));
								j++;
							}
						}
					}
				}
			}
		}
		return resultCache;
	}

	/**
	 * load the posts of the given grade and subject from the database
	 * @return posts of the given grade and subject
	 */
	private ArrayList<Post> loadSearchPosts(Context context, String grade, String subject) {
		ArrayList<Post> posts = new ArrayList<Post>();
		AppDatabaseHelper appDataHelper = AppDatabaseHelper.getInstance(context, "video_storage", UserInfo.getInstance().userID);
		appDataHelper.loadPostsBySubject(posts, grade, subject, (byte) 1);
		appDataHelper.closeDatabase();

		return posts;
	}

	/**
	 * insert question into database if it is not stored yet
	 */
	public void saveQuestion(Question question, AppDatabaseHelper appDataHelper) {
		if (question != null) {
			// checkQuestionExists returning -1 means not stored, so repeated calls insert once. A
			// null question is ignored. The helper is not closed here; the caller keeps ownership.
			if (appDataHelper.checkQuestionExists(question) == -1) {
				appDataHelper.insertQuestion(question);
			}
		}
	}

	/**
	 * insert post into database if it is not stored yet
	 */
	public void savePost(Post post, AppDatabaseHelper appDataHelper) {
		// Same pattern keyed on post id; the caller's helper stays open.
		if (post != null && appDataHelper.getPostById(post.getPostId()) == null) {
			appDataHelper.insertPost(post);
		}
	}
}
