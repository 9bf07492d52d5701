/*
 * Keeps the per-user list of hidden data-table columns for the session and persists it as JSON in
 * the user's gui_hidden_table_columns property. init() loads the list from that property, or uses
 * defaultHiddenColumnList when the property is absent or empty. onColumnToggled() updates the list
 * and the column's visible state from a toggle event, and isColumnVisible() answers lookups
 * against the list. onSave(), which destroy() also calls, writes the list back. Column ids are
 * stored with each digits-and-colon segment removed, so one entry covers a column in any repeated
 * part of the page.
 */
package com.dalvavio.mobilecontrol.server.adminui.user;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUserService;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.enterprise.context.SessionScoped;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;
import org.primefaces.component.api.UIColumn;
import org.primefaces.component.column.Column;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.event.ToggleEvent;
import org.primefaces.model.Visibility;

/**
 * This class takes care of storing the column visibility settings in the user data.
 */
@Named("columnTogglerBean")
@SessionScoped
public class ColumnTogglerBean implements Serializable
{
  private static final long serialVersionUID = 2867862326404052699L;

  @Inject
  private Logger logger;

  @Inject
  private SessionInformation sessionInformation;

  @Inject
  private MdmUserService mdmUserService;

  /**
   * Normalized client ids of the columns to hide. init() replaces the list with a new one when it
   * falls back to the defaults or fails to parse the stored value.
   */
  private List<String> hiddenColumns = new ArrayList<String>();
  /**
   * Used only when the user has no stored setting or it is empty. A stored empty JSON array "[]"
   * is non-empty text, so it yields no hidden columns instead of these defaults.
   */
  public static final List<String> defaultHiddenColumnList = Arrays.asList(
                                           "listDevicesForm:deviceDataTable:colUserName",
                                           "transitionArchiveForm:taskviewArchive:sortByInsertDate",
                                           "taskviewForm:taskview:sortByInsertDate" );

  @PostConstruct
  public void init()
  {
    logger.debug( "init()" );

    // load settings from user data
    try
    {
      MdmUser user = mdmUserService.get( sessionInformation.getUserId() );
      String json = user.getPropertyValue( "gui_hidden_table_columns" );

      if( json != null && !json.isEmpty() )
      {
        // load settings from user's properties
        ObjectMapper mapper = new ObjectMapper();
        try
        {
          // convert JSON string to array of column ids
          String[] colIDs = mapper.readValue( json, String[].class );

          // Arrays.asList gives a fixed-size view, so the ids are copied into the mutable
          // hiddenColumns instead of replacing it.
          List<String> tmp = Arrays.asList( colIDs );
          hiddenColumns.addAll( tmp );

          tmp = null;
        }
        catch( Exception e )
        {
          logger.error( "could not read hidden columns from json", e );
          // Unreadable JSON leaves no column hidden, rather than the defaults; readValue throws
          // before anything is added.
          hiddenColumns = new ArrayList<>();
        }
      }
      else
      {
        // user property does not exist - take defaults
        hiddenColumns = new ArrayList<>();
        hiddenColumns.addAll( defaultHiddenColumnList );
      }

    }
    catch( ObjectNotFoundException e )
    {
      logger.error( "could not find user with the id " + sessionInformation.getUserId(), e );
      Utilities.addGlobalMessageToContext( "could_not_find", "could_not_find",
                                           FacesMessage.SEVERITY_ERROR );
      Utilities.navigateToPage( "/content/index.xhtml" );
      // A missing user invalidates the session, and hiddenColumns stays at its initial empty list.
      FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
    }
  }

  @PreDestroy
  public void destroy()
  {
    // Saving on disposal keeps toggles even when the page never calls onSave(); the user is looked
    // up again through the same session information.
    onSave();
  }

  public void onColumnToggled ( ToggleEvent e )
  {
    logger.debug( "onToggleColumns()" );

    // The event source is a component inside the table. Walking up its parents finds the table
    // whose column list the event index refers to.
    DataTable dataTable = findParentDataTable( (UIComponent) e.getSource() );

    if( dataTable != null )
    {
      boolean visible = Visibility.VISIBLE.equals( e.getVisibility() );

      // The event data is the toggled column's index in the table's column list.
      UIColumn toggledCol = dataTable.getColumns().get( (Integer) e.getData() );

      // Digits followed by a colon are stripped, e.g. "form:table:3:colName" becomes
      // "form:table:colName", the same form isColumnVisible() compares against.
      String id = toggledCol.getClientId().replaceAll( "\\d+:", "" );

      if( !visible )
      {
        // Hiding always appends the id; showing removes one matching entry if one is present.
        hiddenColumns.add( id );
      }
      else if( hiddenColumns.contains( id ) )
      {
        hiddenColumns.remove( id );
      }

      // keep the visibility of the primefaces column in sync
      if( toggledCol instanceof Column )
      {
        Column col = (Column)toggledCol;
        // Only a plain Column has its visible property set; other UIColumn types are recorded in
        // the list only.
        col.setVisible( visible );
      }

      // refresh the table
      FacesContext.getCurrentInstance().getPartialViewContext().getRenderIds().add(
          dataTable.getParent().getClientId() ) ;
    }
  }

  /**
   * walk tree up to the root until a datatable element is found
   *
   * @param childComponent the component to start at
   * @return the datatable element or null, if none has been found
   */
  private DataTable findParentDataTable( UIComponent childComponent )
  {
    DataTable table = null;

    // get the data table object
    UIComponent parent = childComponent;

    // Starts at the given component itself, so a DataTable passed in is returned directly; null is
    // returned when no ancestor is a DataTable.
    while( parent != null )
    {
      if( parent instanceof DataTable )
      {
        table = (DataTable)parent;
        break;
      }

      parent = findParentDataTable( parent.getParent() );
    }
    return table;
  }

  public boolean isColumnVisible( String id )
  {
    // strip numbers - the column might be in a repeated part of the page
    id = id.replaceAll( "\\d+:", "" );

    // Returns false if the normalized id is in the list. Any id that matches no entry, including a
    // column of a table never toggled, counts as visible.
    for( String hiddenColumn : hiddenColumns )
    {
      if( hiddenColumn.equals( id ) )
      {
        return false;
      }
    }

    return true;
  }

  public void onSave()
  {
    logger.debug( "onSave()" );

    try
    {
      // The user is reloaded before each save, so the saved entity is the freshly loaded one with
      // just the column property set.
      MdmUser user = mdmUserService.get( sessionInformation.getUserId() );

      // serialize hidden table columns to user entity
      ObjectMapper mapper = new ObjectMapper();
      StringWriter sw = new StringWriter();
      try
      {
        mapper.writeValue( sw, hiddenColumns );
      }
      catch( Exception e )
      {
        logger.error( "could not save user column settings", e );
        Utilities.addGlobalMessageToContext( "could_not_save", "could_not_save",
                                             FacesMessage.SEVERITY_ERROR );
      }

      // If serialization fails, whatever reached sw, possibly nothing, is stored anyway; an empty
      // value makes the next init() use the defaults.
      user.setProperty( "gui_hidden_table_columns", sw.toString() );

      // save
      try
      {
        mdmUserService.save( user );
      }
      catch( ConcurrentModificationException cme )
      {
        // A concurrent modification is reported but not retried. The list stays in memory and is
        // written again at the next onSave() or at destroy().
        Utilities.addGlobalMessageToContext( "could_not_save", "could_not_save",
                                             FacesMessage.SEVERITY_ERROR );
        logger.warn( "could not save user " + user );
      }
      catch( PersistenceOperationException poe )
      {
        // log error with exception
        Utilities.addGlobalMessageToContext( "error_occurred", "error_occurred",
                                             FacesMessage.SEVERITY_ERROR );
        logger.error( "could not save user", poe );
      }
      catch( Exception e )
      {
        Utilities.addGlobalMessageToContext( "error_occurred", "error_occurred",
                                             FacesMessage.SEVERITY_ERROR );
        logger.error( "could not save user", e );
      }

    }
    catch( ObjectNotFoundException e )
    {
      logger.error( "could not find user with the id " + sessionInformation.getUserId(), e );
      Utilities.addGlobalMessageToContext( "could_not_find", "could_not_find",
                                           FacesMessage.SEVERITY_ERROR );
      // A missing user ends the session here too, including when onSave() runs from destroy().
      Utilities.navigateToPage( "/content/index.xhtml" );
      FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
      return;
    }
  }

}
