/*
 * Backs a PrimeFaces lazy table of users found by a search text. load asks the user service for
 * one page of matches for the session's current customer, using the stored sort field and
 * direction, and caches that page so getRowData can resolve row keys by cloud id. setSearchText
 * first clears paging state, the cache and the table's start row, then stores the text. An empty
 * search, an empty result or a service error each leaves row count 0, an empty cache and a global
 * error message.
 */
package com.dalvavio.mobilecontrol.server.adminui.enrollmentwizard;

import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServiceIOException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServicePreconditionException;
import com.dalvavio.mobilecontrol.server.commons.user.BasicUserService;
import com.dalvavio.mobilecontrol.server.commons.user.UserDTO;
import com.dalvavio.mobilecontrol.server.commons.user.UserListDTO;
import com.dalvavio.mobilecontrol.server.commons.user.UserService;
import com.dalvavio.mobilecontrol.server.commons.user.UserSortfield;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.faces.application.FacesMessage;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.collections4.CollectionUtils;
import org.jboss.logging.Logger;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.SortMeta;
import org.primefaces.model.SortOrder;

/**
 * overrides methods for lazy data loading in primefaces data table
 * 
 */
@Named("lazyUserListModel")
@ViewScoped
public class LazyUserListModel extends LazyDataModel<UserDTO> {

   /**
    * since this class extends Serializable we should have a serialVersionUID defined.
    */
   private static final long serialVersionUID = -4116483674841387491L;

   private static final Logger LOGGER = Logger.getLogger(LazyUserListModel.class);

   /**
    * While this is empty, load queries nothing.
    */
   String searchText = "";

   /**
    * load passes these to the service and ignores the table's own sortField and sortOrder; the
    * reset restores the direction to true but keeps the field.
    */
   Boolean sortDirectionPec = Boolean.TRUE;
   UserSortfield sortFieldPec = UserSortfield.DISPLAYNAME;

   /**
    * The last page returned by load and the only list getRowData searches.
    */
   List<UserDTO> userDtoListCache = Collections.emptyList();

   @Inject
   private SessionInformation sessionInfo;

   @Inject
   private FacesContextService facesContextService;

   @Inject
   @BasicUserService
   UserService userService;

   /**
    * Searched in this order for a component with id dataSetCloudUser; only the first DataTable
    * found is rewound.
    */
   private static final List<String> FORM_ID_LIST = Arrays.asList("dashboardForm", "listDevicesForm", "showDeviceForm", "cloudUserForm", "listCloudUserForm");

   public void resetFilterAndPaginationValues() {
      sortDirectionPec = true;
      userDtoListCache = Collections.emptyList();
      // Row index -1 means no current row; together these clear paging so the next load starts
      // fresh.
      setPageSize(0);
      setRowCount(0);
      setRowIndex(-1);

      final Optional<DataTable> dataTable = FORM_ID_LIST.stream().map(formId -> facesContextService.getFacesContext().getViewRoot()
            .findComponent(formId + ":dataSetCloudUser")).filter(component -> (component != null) && component instanceof DataTable).map
            (component -> (DataTable) component).findFirst();

      if (dataTable.isPresent()) {
         // Rewinding to 0 makes the next load request the first page, the only case where load
         // sets the row count.
         dataTable.get().setFirst(0);
      } else {
         LOGGER.warn("found no cloud user data table to reset. obviously we forgot something.");
      }
   }

   @Override
   public List<UserDTO> load(int first, int pageSize, String sortField, SortOrder sortOrder, Map<String, Object> filters) {
      try {
         List<UserDTO> userDtoList = null;

         int filteredCount = 0;

         if (!searchText.isEmpty()) {
            final UserListDTO result =
                  this.userService.searchByStringGetUserListDTO(searchText, sessionInfo.getCurrentCustomerId(), pageSize, first,
                        sortFieldPec.getCentralTransferName(), sortDirectionPec);
            userDtoList = result.getItems();
            filteredCount = result.getFiltered();

            userDtoListCache = userDtoList;

            if (CollectionUtils.isEmpty(userDtoList)) {
               setRowCount(0);
               userDtoList = Collections.emptyList();
               userDtoListCache = Collections.emptyList();
               Utilities.addGlobalMessageToContext("ldap_results_not_found", FacesMessage.SEVERITY_ERROR);
            } else if (first == 0) {
               setRowCount(filteredCount);
            }
         } else {
            // No query runs, and userDtoList is still null, so null is returned.
            setRowCount(0);
            userDtoListCache = Collections.emptyList();
            LOGGER.debug("search parameters are not set");
            Utilities.addGlobalMessageToContext("search_params_not_given", FacesMessage.SEVERITY_ERROR);
         }
         return userDtoList;
      } catch (final ExternalServiceIOException | ExternalServicePreconditionException e) {
         this.setRowCount(0);
         userDtoListCache = Collections.emptyList();
         LOGGER.error("could not query user list from PEC", e);
         Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
         return Collections.emptyList();
      }
   }

   @Override
   public List<UserDTO> load(int first, int pageSize, List<SortMeta> multiSortMeta, Map<String, Object> filters) {
      // Multi-sort requests use the single-sort load with null sort arguments, which it does not
      // read.
      return this.load(first, pageSize, null, null, filters);
   }

   public void setSearchText(String searchText) {
      // The reset runs before the new text is stored, so the next load begins at offset 0 with an
      // empty cache.
      resetFilterAndPaginationValues();
      this.searchText = searchText;
   }

   public String getSearchText() {
      return searchText;
   }

   public void setSortDirectionPec(Boolean sortDirectionPec) {
      this.sortDirectionPec = sortDirectionPec;
   }

   public void setSortFieldPec(UserSortfield sortFieldPec) {
      this.sortFieldPec = sortFieldPec;
   }

   @Override
   public UserDTO getRowData(String rowKey) {
      // Looks only in the cached page; a key from any other page yields null.
      return userDtoListCache.stream().filter(userDto -> userDto.getCloudId().equals(rowKey)).findFirst().orElse(null);
   }

   @Override
   public Object getRowKey(UserDTO object) {
      // The cloud id is the row key, matched by getRowData.
      return object.getCloudId();
   }
}
