/*
 * Holds the server paths that the helpers append to the serverIP saved in preferences, as
 * NewsTopicsHelper does when it builds each request URL. Every path names a controller under
 * /Service/v1 followed by an action, and most end in "?format=json". The comments between groups
 * split the paths by feature. All fields are compile-time constants, so Java inlines them into
 * callers, and changing one means recompiling every class that uses it.
 */
package com.galvovex.mobile.common;

public class UrlConstants {

	/**
	 * None of these paths includes a host or scheme; each must be joined to the stored server
	 * address, which should not end in a slash or the result will contain a double slash.
	 */
	public static final String URL_SERVER_TYPE = "/Service/v1/Account.mvc/GetServerType?format=json";
	public static final String URL_LOGIN = "/Service/v1/Account.mvc/Login?format=json";
	public static final String URL_VER_UPDATE = "/Service/v1/Account.mvc/GetLastestVersion?format=json";
	public static final String URL_SEARCH = "/Service/v1/Search.mvc/Search?format=json";
	public static final String URL_GET_PAGERSECTION="/Service/v1/paperlayout.mvc/GetSectionlist?format=json";
	public static final String URL_GET_PAPERLIST="/Service/v1/PaperLayout.mvc/GetPaperList?format=json";
	public static final String URL_GET_LAYOUTLIST="/Service/v1/PaperLayout.mvc/GetLayoutList?format=json";
	/**
	 * The PaperLayout.mvc group covers layouts, their flow records, documents, files, signing and
	 * notation, and shares one controller path prefix.
	 */
	public static final String URL_GET_LAYOUT="/Service/v1/PaperLayout.mvc/GetLayout?format=json";
	public static final String URL_GET_LAYOUT_FLOWRECORDS = "/Service/v1/PaperLayout.mvc/GetLayoutFlowRecords?format=json";
	public static final String URL_GET_LAYOUT_TEXT_DOC = "/Service/v1/PaperLayout.mvc/GetLayoutTextDoc?format=json";
	public static final String URL_GET_LAYOUT_TEXT_DOC_IMG = "/Service/v1/PaperLayout.mvc/GetLayoutImageDoc?format=json";
	public static final String URL_GET_LAYOUT_FILELIST = "/Service/v1/PaperLayout.mvc/GetLayoutFileList?format=json";
	public static final String URL_LAYOUT_SIGNLAYOUT = "/Service/v1/PaperLayout.mvc/SignLayout?format=json";
	public static final String URL_LAYOUT_UNSIGNLAYOUT = "/Service/v1/PaperLayout.mvc/UnSignLayout?format=json";
	public static final String URL_LAYOUT_SUBMITNNOTATION = "/Service/v1/PaperLayout.mvc/SubmitLayoutNotation?format=json";
	public static final String URL_LAYOUT_GET_SIGNLIST = "/Service/v1/PaperLayout.mvc/GetSignLayoutList?format=json";
	/**
	 * Like the rest, it is only a path; the request parameters are built by whichever helper posts
	 * to it.
	 */
	public static final String URL_GROUPID_GET = "/Service/v1/Account.mvc/GetGroups?format=json";//登录用户组织ID
	//新闻线索
	public static final String URL_GET_NEWSCLUES_LIST = "/Service/v1/NewsClues.mvc/GetClues?format=json";
	public static final String URL_GET_NEWSCLUES_GRABCLUE = "/Service/v1/NewsClues.mvc/GrabClue?format=json";//抢夺线索
	public static final String URL_GET_NEWSCLUES_INFO = "/Service/v1/NewsClues.mvc/GetClueInfo?format=json";//获取线索详细信息

	//	采访任务
	public static final String URL_GET_TASK_GETTASKS = "/Service/v1/InterviewTask.mvc/GetTasks?format=json";//获取任务列表信息
	public static final String URL_GET_TASK_GETTASKINFO = "/Service/v1/InterviewTask.mvc/GetTaskInfo?format=json";//获取任务详细信息
	public static final String URL_GET_TASK_SAVETASKCOMMENT = "/Service/v1/InterviewTask.mvc/SaveTaskComment?format=json";//保存任务评论字段

	//函件上传
	public static final String URL_UPLOAD_FILE = "/Service/v1/Article.mvc/UploadFile?format=json";
	public static final String URL_CREATE_FILE = "/Service/v1/Article.mvc/CreateFile?format=json";
	/**
	 * Paths whose names end in 4CB carry no format query, unlike their Json-named counterparts
	 * such as URL_UPLOAD_IMG_DOC. Code that adds its own query to them must start it with '?'
	 * rather than '&'.
	 */
	public static final String URL_UPLOAD_IMG_DOC4CB = "/Service/v1/Article.mvc/UploadImageDoc";
	public static final String URL_UPLOAD_IMG_GROUPDOC4CB = "/Service/v1/Article.mvc/UploadImageGroupDoc";
	public static final String URL_UPLOAD_IMG_DOC = "/Service/v1/Article.mvc/UploadImageDocJson?format=json";
	public static final String URL_UPLOAD_IMG_GROUPDOC = "/Service/v1/Article.mvc/UploadImageGroupDocJson?format=json";
	public static final String URL_TEXT_UPLOAD4CB = "/Service/v1/Article.mvc/UploadTextDoc";
	public static final String URL_TEXT_UPLOAD = "/Service/v1/Article.mvc/UploadTextDocJson?format=json";
	public static final String URL_UPLOAD_VIDEODOC = "/Service/v1/Article.mvc/UploadVideoDocJson?format=json";
	public static final String URL_UPLOAD_VIDEODOC4CB = "/Service/v1/Article.mvc/UploadVideoDoc";
	public static final String URL_GET_DOCTEXTCONTENT = "/Service/v1/Article.mvc/GetDocTextContent?format=json";
	public static final String URL_GET_DOCBINARY = "/Service/v1/Article.mvc/GetDocBinaryContent?format=json";
	public static final String URL_GET_FLOWRECORDS = "/Service/v1/Article.mvc/GetFlowRecords?format=json";
	public static final String URL_GET_TEXT_WITH_IMG = "/Service/v1/Article.mvc/UploadTextDocWithAttachment?format=json";
	public static final String URL_GET_CATEGORY_DATA = "/Service/v1/Article.mvc/GetGetUsableCategoryData?format=json";

//	新闻专题
	public static final String URL_GET_NEWSTOPICS_LIST = "/Service/v1/NewsTopics.mvc/GetTopics?format=json";//获取新闻专题列表信息
	/**
	 * getNewsTopicsDataList posts to the list path above, getNewsTopicsDataInfo to this one, and
	 * addNewsTopicsInfo to the SaveTopicJson path below.
	 */
	public static final String URL_GET_NEWSTOPICS_INFO = "/Service/v1/NewsTopics.mvc/GetTopicInfo?format=json";//获取新文专题细节信息
	public static final String URL_GET_NEWSTOPICS_ADD_JSON = "/Service/v1/NewsTopics.mvc/SaveTopicJson?format=json";//添加新闻专题
	public static final String URL_GET_CATEGORY_DATA_OF_NEWSTOPICS="/Service/v1/NewsTopics.mvc/GetUsableTopicCategoryData?format=json";// 获取分类目录

}
