package com.dalvavio.mobilecontrol.server.adminui.facescontext;

import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import javax.enterprise.context.RequestScoped;
import javax.enterprise.inject.Produces;
import javax.faces.context.FacesContext;
import javax.interceptor.Interceptors;

import org.primefaces.PrimeFaces;

/**
 * Producer for {@link FacesContext} to allow injection of the context. 
 * Use this class in combination with {@link javax.inject.Inject} to get access to the {@link javax.faces.context.FacesContext} 
 */
@RequestScoped
@Interceptors({ DebugMethodCallInterceptor.class })
public class FacesContextBroker {

	// Request-scoped, so every request injects the FacesContext bound to its own thread.
	@Produces
	@RequestScoped
	public FacesContext produceFacesContext() {
		return FacesContext.getCurrentInstance();
	}

	// PrimeFaces.current() is one instance that works on the current request's FacesContext at each call.
	@Produces
	public PrimeFaces producePrimeFaces() {
		return PrimeFaces.current();
	}
}
