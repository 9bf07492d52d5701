/*
 * Resets the device list filter kept in the session-scoped FilterSettingsBean as the user moves
 * between admin pages. Each request under /content is sorted into device management, install
 * wizard, or other. The filter is then cleared or kept according to that category and the page
 * recorded before. The current path is then stored as the former page, so the next request is
 * judged against it.
 */
package com.dalvavio.mobilecontrol.server.adminui.filter;

import com.dalvavio.mobilecontrol.server.adminui.settings.FilterSettingsBean;
import com.dalvavio.mobilecontrol.server.tools.filter.DeviceFilterSettings;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;

@WebFilter(servletNames = "ADMINUI Faces Servlet", filterName = "DataTableFilterSettingsFilter", 
		urlPatterns = {"/content/*"})
public class DataTableFilterSettingsFilter implements Filter {
	@Inject
	private FilterSettingsBean filterSettingsBean;
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void destroy() {
	}

	/**
	 * Removes device list filter if user navigates to other menu items than device management, profile management,
	 * application management or task bundle management.
	 * Removes also list of filtered devices if user navigates from a wizard back to device management (or viceversa).
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		// The context path is cut off, so with a context path of "/app" the URI
		// "/app/content/devices/list.xhtml" becomes "/content/devices/list.xhtml".
		String path = req.getRequestURI().substring(req.getContextPath().length());
		
		/* Do nothing if no web resource was specified */
		if ((null == path) || (! path.startsWith("/content"))) {
			chain.doFilter(request, response);
			return;
		}
		
		// Moving from an install wizard to device management resets the device list, the active
		// flag and the filter settings.
		if (isDeviceManagementPath(path)
			&& ((null != filterSettingsBean.getDeviceFilterFormerPage())
				&& (isInstallWizardPath(filterSettingsBean.getDeviceFilterFormerPage())))) 
		{
			filterSettingsBean.getGlobalFilterSettings().setGlobalFilterDeviceList(null);
			filterSettingsBean.setDeviceFilterActive(false);
			filterSettingsBean.setDeviceFilterSettings(new DeviceFilterSettings());
		} else if (isInstallWizardPath(path)
			&& ((null != filterSettingsBean.getDeviceFilterFormerPage())
				&& (isDeviceManagementPath(filterSettingsBean.getDeviceFilterFormerPage())))) 
		{
			filterSettingsBean.getGlobalFilterSettings().setGlobalFilterDeviceList(null);
			filterSettingsBean.setDeviceFilterActive(false);
			filterSettingsBean.setDeviceFilterSettings(new DeviceFilterSettings());
		} else if (! isDeviceManagementPath(path)
					&& ! isInstallWizardPath(path)) 
		{			
			filterSettingsBean.getGlobalFilterSettings().setGlobalFilterDeviceList(null);
			if (filterSettingsBean.getDeviceFilterActive()) {
				filterSettingsBean.setDeviceFilterActive(false);
				filterSettingsBean.setDeviceFilterSettings(new DeviceFilterSettings());
			}
		}
		// Recorded on every /content request, so the former page is always the last /content page
		// the user asked for.
		filterSettingsBean.setDeviceFilterFormerPage(path);
		
		chain.doFilter(request, response);
	}

	public boolean isInstallWizardPath(String path) {
		boolean status = false;
		// Only these exact paths count as wizards; any other path, query string included, does not
		// match.
		if ("/content/profiles/android/transferProfile.xhtml".equals(path)
			|| "/content/profiles/ios/transferProfile.xhtml".equals(path)
			|| "/content/profiles/winphone/transferProfile.xhtml".equals(path)
			|| "/content/appmanagement/installApp.xhtml".equals(path)
			|| "/content/taskbundle/transferTaskBundle.xhtml".equals(path))
		{
			status = true;
		}
		return status;
	}
	
	public boolean isDeviceManagementPath(String path) {
		// A prefix match, so every page under the devices folder counts as device management.
		return path.startsWith("/content/devices");
	}
}
