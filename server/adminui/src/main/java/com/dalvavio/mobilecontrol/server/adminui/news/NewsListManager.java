package com.dalvavio.mobilecontrol.server.adminui.news;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.sophosmessage.DalvavioMessage;
import com.dalvavio.mobilecontrol.server.sophosmessage.DalvavioMessageList;

import java.io.Serializable;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * provides methods to manage dalvavio news.
 */
@Named("newsListManager")
@ViewScoped
public class NewsListManager implements Serializable
{

	private static final long serialVersionUID = -4348662065322310554L;

	@Inject
	private SessionInformation sessionInformation;

	@Inject
	private DalvavioMessageList messageList;

	protected List<DalvavioMessage> messages;

	/**
	 * Inits the backing bean.
	 */
	@PostConstruct
	public void init()
	{
		// Loaded once per view; later calls reuse this list.
		this.messages = this.messageList.list();
	}

	/**
	 * Gets the news.
	 *
	 * @return the news
	 */
	public List<DalvavioMessage> getNews()
	{
		// Sessions not working in an MTA account are redirected to the index page, but the list is
		// still returned.
		if(!sessionInformation.isMtaWorkingInMtaAccount())
			Utilities.navigateToPage("/content/index.xhtml");
		return this.messages;
	}
	
	/**
	 * Redirects to the index page if the news page may not be shown.
	 *
	 * @return always true
	 */
	
	public boolean canNavigate()
	{
		// Returns true in both cases; the redirect is the only effect.
		if(!sessionInformation.isMtaWorkingInMtaAccount())
			Utilities.navigateToPage("/content/index.xhtml");
		return true;
	}	

	/**
	 * Checks if is dalvavio messages available.
	 *
	 * @return true, if is dalvavio messages available
	 */
	public boolean isDalvavioMessagesAvailable()
	{
		// True when at least one message was loaded.
		return this.messages.size() > 0;
	}
}
