/*
 * Keeps the activity, a view passed in, an AnnotationPopup built from the activity and the shared
 * AppUtils instance, and stores bookshelf data and a BookshelfController through its setters.
 */
package com.tordenex.bookshelf;

import android.app.Activity;
import android.view.View;

import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.mediator2.BookshelfController;
import com.tordenex.components.AnnotationPopup;

import org.json.JSONObject;

public class BookshelfPanel
{
	private AppUtils utils;
	private Activity activity;
	private AnnotationPopup helper;
	private JSONObject data;
	private BookshelfController settings;

	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId()){
			}
		}
	};

	public BookshelfPanel(Activity c, View metaForm)
	{
		this.activity = c;
		this.helper = new AnnotationPopup(c);
		this.view = metaForm;
		utils = AppUtils.getInstance();
	}

	private View view;

	/**
	 * Only the JSON object is kept; position is not stored.
	 */
	public void setData(JSONObject data, int position)
	{
		this.data = data;
	}

	public void setSettings(BookshelfController controllerSettings)
	{
		this.settings = controllerSettings;
	}

	public void setLabel(String _title)
	{

	}

}
