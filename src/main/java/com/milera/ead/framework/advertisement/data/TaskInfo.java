/*
 * Describes one task by type, URL and save name, with two signature fields whose meaning depends
 * on the constructor: the five-argument form stores an ad id in taskSignId1, and the six-argument
 * form stores a code there and a detail id in taskSignId2.
 */
package com.milera.ead.framework.advertisement.data;

public class TaskInfo 
{
	public static final int TASK_TYPE_XML = 0;
	public static final int TASK_TYPE_PIC = 1;
	public static final int TASK_TYPE_DETAIL = 2;
	
	public int taskId = 0;
	public int taskType = TASK_TYPE_XML;
	public String taskUrl = "";
	public String taskSaveName = "";
	public String taskSignId1 = "";
	public int taskSignId2 = 0;
	
	public TaskInfo()
	{
		
	}
	
	public TaskInfo(int id, int type, String url, String savename, String adid)
	{
		taskId = id;
		taskType = type;
		taskUrl = url;
		taskSaveName = savename;
		taskSignId1 = adid;
	}
	
	public TaskInfo(int id, int type, String url, String savename, String code, int detailid)
	{
		taskId = id;
		taskType = type;
		taskUrl = url;
		taskSaveName = savename;
		taskSignId1 = code;
		taskSignId2 = detailid;
	}
}
