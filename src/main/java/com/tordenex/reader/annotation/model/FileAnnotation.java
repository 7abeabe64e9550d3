/*
 * Annotation record carrying a label and a list of AnnotationFile entries. fromJson rebuilds the
 * list from the files array but reuses any existing entry with the same id. Status set on it by
 * the controller therefore survives a refresh, while entries absent from the new array are
 * dropped. toJson adds the label and each file's toJson output.
 */
package com.tordenex.reader.annotation.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileAnnotation extends AnnotationRecord
{
	private String label;
	private ArrayList<AnnotationFile> files;
	/**
	 * Read in fromJson when present but not written by toJson.
	 */
	private int downloadStatus;
	
	public FileAnnotation()
	{
		label = "";
		files = new ArrayList<AnnotationFile>();
		downloadStatus = 0;
	}
	
	public ArrayList<AnnotationFile> getFiles()
	{
		return files;
	}
	
	public String getLabel()
	{
		return label;
	}
	
	@Override
	public void fromJson(JSONObject container) 
	{
		super.fromJson(container);
		try {
			// label is required: when missing, getString throws and the download status and files
			// keep their previous values.
			label = container.getString("label");
			if(container.has("downloadStatus")) 
				downloadStatus = container.getInt("downloadStatus");
			files = parseFiles(container);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		json = super.toJson();
		try {
			json.put("label", label);
			json.put("files", toJsonFiles());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return json;
	}
	
	public JSONArray toJsonFiles()
	{
		JSONArray result = new JSONArray();
		int i  = 0;
		int size = files.size();
		for (i = 0; i < size; i++)
		{
			AnnotationFile file = files.get(i);
			result.put(file.toJson());
		}
		return result;
	}
	
	/**
	 * On a missing files key or a bad entry, returns only the entries parsed so far; a missing key
	 * gives an empty list that fromJson assigns.
	 */
	private ArrayList<AnnotationFile> parseFiles(JSONObject container)
	{
		ArrayList<AnnotationFile> newFiles = new ArrayList<AnnotationFile>();
		JSONArray filesArray;
		try {
			filesArray = container.getJSONArray("files");
			int i = 0;
			int size = filesArray.length();
			for(i = 0; i < size; i++)
			{
				JSONObject target = filesArray.getJSONObject(i);
				String fileId = target.getString("id");
				AnnotationFile obj = findFile(fileId);
				if(obj == null)
					obj = new AnnotationFile();
				obj.readFrom(target);
				newFiles.add(obj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return newFiles;
	}
	
	/**
	 * Returns the first file whose id equals id, or null; id must be non-null since equals is
	 * called on it.
	 */
	public AnnotationFile findFile(String id)
	{
		int found = 0;
		AnnotationFile result = null;
		int size = files.size();
		for(found = 0; found < size; found++)
		{
			AnnotationFile item = files.get(found);
			if(id.equals(item.getId()))
			{
				result = item;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Removes only the first match; the break also stops the loop from indexing past the shortened
	 * list.
	 */
	public void removeFile(String id)
	{
		int i = 0;
		int size = files.size();
		for(i = 0; i < size; i++)
		{
			AnnotationFile obj = files.get(i);
			if(id.equals(obj.getId()))
			{
				files.remove(i);
				break;
			}
		}
	}
	
}
