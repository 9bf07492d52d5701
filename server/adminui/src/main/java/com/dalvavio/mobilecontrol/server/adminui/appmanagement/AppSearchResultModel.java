package com.dalvavio.mobilecontrol.server.adminui.appmanagement;

import com.dalvavio.mobilecontrol.server.appsearch.AppSearchResult;

import java.io.Serializable;
import java.util.List;

import javax.faces.model.ListDataModel;

import org.primefaces.model.SelectableDataModel;

/**
 * This model is required for a selectable data table of app search results.
 */
public class AppSearchResultModel extends ListDataModel<AppSearchResult> implements SelectableDataModel<AppSearchResult>,
		Serializable
{
	private static final long serialVersionUID = 6298434912976585585L;

	/**
	 * Standard constructor.
	 */
	public AppSearchResultModel()
	{
		super();
	}

	/**
	 * Constructor for a given result list.
	 * 
	 * @param data A result list for data view model.
	 */
	public AppSearchResultModel(List<AppSearchResult> data)
	{
		super(data);
	}

	@Override
	public AppSearchResult getRowData(String rowKey)
	{
		// The wrapped data is expected to be the list handed to the constructor.
		@SuppressWarnings("unchecked")
		List<AppSearchResult> results = (List<AppSearchResult>)getWrappedData();

		for(AppSearchResult result : results)
		{
			// The row key is compared with equals against getAppId(), the value getRowKey returns.
			// The two must stay in step. A key with no match yields null.
			if(result.getAppId().equals(rowKey))
				return result;
		}

		return null;
	}

	@Override
	public Object getRowKey(AppSearchResult result)
	{
		return result.getAppId();
	}
}
