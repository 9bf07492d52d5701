// Stands in for the Google Play EMM API client library (google-api-services-androidenterprise),
// which no registry serves: the client with the resources and requests the project calls. The
// requests are real HTTP requests of the Google API client; the root URL points at this machine.
package com.google.api.services.androidenterprise;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.services.androidenterprise.model.*;

public class AndroidEnterprise extends AbstractGoogleJsonClient {

    /**
     * Requests built here go to this machine by default. The published client's default root URL
     * is Google's public API host, so unless the builder is given another root URL, nothing built
     * here reaches the real service.
     */
    public static final String DEFAULT_ROOT_URL = "https://localhost/";

    public static final String DEFAULT_SERVICE_PATH = "androidenterprise/v1/";

    AndroidEnterprise(Builder builder) {
        super(builder);
    }

    public static final class Builder extends AbstractGoogleJsonClient.Builder {

        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH, httpRequestInitializer, false);
        }

        @Override
        public AndroidEnterprise build() {
            return new AndroidEnterprise(this);
        }

        @Override
        public Builder setApplicationName(String applicationName) {
            return (Builder) super.setApplicationName(applicationName);
        }
    }

    public Enterprises enterprises() {
        return new Enterprises();
    }

    public class Enterprises {

        /**
         * This factory method only returns the bare request, as does every factory method in this
         * class. The published client also passes each new request through initialize(...) before
         * returning it, so a GoogleClientRequestInitializer set on the builder runs there but is
         * never applied here.
         */
        public SetStoreLayout setStoreLayout(String enterpriseId, StoreLayout content) {
            return new SetStoreLayout(enterpriseId, content);
        }

        public class SetStoreLayout extends AndroidEnterpriseRequest<StoreLayout> {

            @Key
            private String enterpriseId;

            protected SetStoreLayout(String enterpriseId, StoreLayout content) {
                super(AndroidEnterprise.this, "PUT", "enterprises/{enterpriseId}/storeLayout", content, StoreLayout.class);
                // The id is stored as given, so a null enterpriseId passes here, as it does in
                // every request constructor in this class. The published client runs each path
                // parameter through Preconditions.checkNotNull and throws a NullPointerException
                // when the request is built.
                this.enterpriseId = enterpriseId;
            }
        }
    }

    public Users users() {
        return new Users();
    }

    public class Users {

        public Insert insert(String enterpriseId, User content) {
            return new Insert(enterpriseId, content);
        }

        public class Insert extends AndroidEnterpriseRequest<User> {

            @Key
            private String enterpriseId;

            protected Insert(String enterpriseId, User content) {
                super(AndroidEnterprise.this, "POST", "enterprises/{enterpriseId}/users", content, User.class);
                this.enterpriseId = enterpriseId;
            }
        }

        public Delete delete(String enterpriseId, String userId) {
            return new Delete(enterpriseId, userId);
        }

        public class Delete extends AndroidEnterpriseRequest<Void> {

            @Key
            private String enterpriseId;

            @Key
            private String userId;

            protected Delete(String enterpriseId, String userId) {
                super(AndroidEnterprise.this, "DELETE", "enterprises/{enterpriseId}/users/{userId}", null, Void.class);
                this.enterpriseId = enterpriseId;
                this.userId = userId;
            }
        }

        public GenerateAuthenticationToken generateAuthenticationToken(String enterpriseId, String userId) {
            return new GenerateAuthenticationToken(enterpriseId, userId);
        }

        public class GenerateAuthenticationToken extends AndroidEnterpriseRequest<AuthenticationToken> {

            @Key
            private String enterpriseId;

            @Key
            private String userId;

            protected GenerateAuthenticationToken(String enterpriseId, String userId) {
                super(AndroidEnterprise.this, "POST", "enterprises/{enterpriseId}/users/{userId}/authenticationToken", null, AuthenticationToken.class);
                this.enterpriseId = enterpriseId;
                this.userId = userId;
            }
        }

        public SetAvailableProductSet setAvailableProductSet(String enterpriseId, String userId, ProductSet content) {
            return new SetAvailableProductSet(enterpriseId, userId, content);
        }

        public class SetAvailableProductSet extends AndroidEnterpriseRequest<ProductSet> {

            @Key
            private String enterpriseId;

            @Key
            private String userId;

            protected SetAvailableProductSet(String enterpriseId, String userId, ProductSet content) {
                super(AndroidEnterprise.this, "PUT", "enterprises/{enterpriseId}/users/{userId}/availableProductSet", content, ProductSet.class);
                this.enterpriseId = enterpriseId;
                this.userId = userId;
            }
        }
    }

    public Managedconfigurationsforuser managedconfigurationsforuser() {
        return new Managedconfigurationsforuser();
    }

    public class Managedconfigurationsforuser {

        public Update update(String enterpriseId, String userId, String managedConfigurationForUserId, ManagedConfiguration content) {
            return new Update(enterpriseId, userId, managedConfigurationForUserId, content);
        }

        public class Update extends AndroidEnterpriseRequest<ManagedConfiguration> {

            @Key
            private String enterpriseId;

            @Key
            private String userId;

            @Key
            private String managedConfigurationForUserId;

            protected Update(String enterpriseId, String userId, String managedConfigurationForUserId, ManagedConfiguration content) {
                super(AndroidEnterprise.this, "PUT", "enterprises/{enterpriseId}/users/{userId}/managedConfigurationsForUser/{managedConfigurationForUserId}", content, ManagedConfiguration.class);
                this.enterpriseId = enterpriseId;
                this.userId = userId;
                this.managedConfigurationForUserId = managedConfigurationForUserId;
            }
        }
    }

    public Grouplicenseusers grouplicenseusers() {
        return new Grouplicenseusers();
    }

    public class Grouplicenseusers {

        public List list(String enterpriseId, String groupLicenseId) {
            return new List(enterpriseId, groupLicenseId);
        }

        public class List extends AndroidEnterpriseRequest<GroupLicenseUsersListResponse> {

            @Key
            private String enterpriseId;

            @Key
            private String groupLicenseId;

            protected List(String enterpriseId, String groupLicenseId) {
                super(AndroidEnterprise.this, "GET", "enterprises/{enterpriseId}/groupLicenses/{groupLicenseId}/users", null, GroupLicenseUsersListResponse.class);
                this.enterpriseId = enterpriseId;
                this.groupLicenseId = groupLicenseId;
            }
        }
    }

    public Grouplicenses grouplicenses() {
        return new Grouplicenses();
    }

    public class Grouplicenses {

        public Get get(String enterpriseId, String groupLicenseId) {
            return new Get(enterpriseId, groupLicenseId);
        }

        public class Get extends AndroidEnterpriseRequest<GroupLicense> {

            @Key
            private String enterpriseId;

            @Key
            private String groupLicenseId;

            protected Get(String enterpriseId, String groupLicenseId) {
                super(AndroidEnterprise.this, "GET", "enterprises/{enterpriseId}/groupLicenses/{groupLicenseId}", null, GroupLicense.class);
                this.enterpriseId = enterpriseId;
                this.groupLicenseId = groupLicenseId;
            }
        }
    }

    public Entitlements entitlements() {
        return new Entitlements();
    }

    public class Entitlements {

        public Delete delete(String enterpriseId, String userId, String entitlementId) {
            return new Delete(enterpriseId, userId, entitlementId);
        }

        public class Delete extends AndroidEnterpriseRequest<Void> {

            @Key
            private String enterpriseId;

            @Key
            private String userId;

            @Key
            private String entitlementId;

            protected Delete(String enterpriseId, String userId, String entitlementId) {
                super(AndroidEnterprise.this, "DELETE", "enterprises/{enterpriseId}/users/{userId}/entitlements/{entitlementId}", null, Void.class);
                this.enterpriseId = enterpriseId;
                this.userId = userId;
                this.entitlementId = entitlementId;
            }
        }

        public Update update(String enterpriseId, String userId, String entitlementId, Entitlement content) {
            return new Update(enterpriseId, userId, entitlementId, content);
        }

        public class Update extends AndroidEnterpriseRequest<Entitlement> {

            @Key
            private String enterpriseId;

            @Key
            private String userId;

            @Key
            private String entitlementId;

            protected Update(String enterpriseId, String userId, String entitlementId, Entitlement content) {
                super(AndroidEnterprise.this, "PUT", "enterprises/{enterpriseId}/users/{userId}/entitlements/{entitlementId}", content, Entitlement.class);
                this.enterpriseId = enterpriseId;
                this.userId = userId;
                this.entitlementId = entitlementId;
            }
        }
    }

    public Devices devices() {
        return new Devices();
    }

    public class Devices {

        public List list(String enterpriseId, String userId) {
            return new List(enterpriseId, userId);
        }

        public class List extends AndroidEnterpriseRequest<DevicesListResponse> {

            @Key
            private String enterpriseId;

            @Key
            private String userId;

            protected List(String enterpriseId, String userId) {
                super(AndroidEnterprise.this, "GET", "enterprises/{enterpriseId}/users/{userId}/devices", null, DevicesListResponse.class);
                this.enterpriseId = enterpriseId;
                this.userId = userId;
            }
        }

        public SetState setState(String enterpriseId, String userId, String deviceId, DeviceState content) {
            return new SetState(enterpriseId, userId, deviceId, content);
        }

        public class SetState extends AndroidEnterpriseRequest<DeviceState> {

            @Key
            private String enterpriseId;

            @Key
            private String userId;

            @Key
            private String deviceId;

            protected SetState(String enterpriseId, String userId, String deviceId, DeviceState content) {
                super(AndroidEnterprise.this, "PUT", "enterprises/{enterpriseId}/users/{userId}/devices/{deviceId}/state", content, DeviceState.class);
                this.enterpriseId = enterpriseId;
                this.userId = userId;
                this.deviceId = deviceId;
            }
        }
    }

    public Products products() {
        return new Products();
    }

    public class Products {

        public GetAppRestrictionsSchema getAppRestrictionsSchema(String enterpriseId, String productId) {
            return new GetAppRestrictionsSchema(enterpriseId, productId);
        }

        public class GetAppRestrictionsSchema extends AndroidEnterpriseRequest<AppRestrictionsSchema> {

            @Key
            private String enterpriseId;

            @Key
            private String productId;

            protected GetAppRestrictionsSchema(String enterpriseId, String productId) {
                super(AndroidEnterprise.this, "GET", "enterprises/{enterpriseId}/products/{productId}/appRestrictionsSchema", null, AppRestrictionsSchema.class);
                this.enterpriseId = enterpriseId;
                this.productId = productId;
            }
        }

        public List list(String enterpriseId) {
            return new List(enterpriseId);
        }

        public class List extends AndroidEnterpriseRequest<ProductsListResponse> {

            @Key
            private String enterpriseId;

            @Key
            private Boolean approved;

            public List setApproved(Boolean approved) {
                this.approved = approved;
                return this;
            }

            @Key
            private String token;

            public List setToken(String token) {
                this.token = token;
                return this;
            }

            protected List(String enterpriseId) {
                super(AndroidEnterprise.this, "GET", "enterprises/{enterpriseId}/products", null, ProductsListResponse.class);
                this.enterpriseId = enterpriseId;
            }
        }
    }

    public Installs installs() {
        return new Installs();
    }

    public class Installs {

        public Update update(String enterpriseId, String userId, String deviceId, String installId, Install content) {
            return new Update(enterpriseId, userId, deviceId, installId, content);
        }

        public class Update extends AndroidEnterpriseRequest<Install> {

            @Key
            private String enterpriseId;

            @Key
            private String userId;

            @Key
            private String deviceId;

            @Key
            private String installId;

            protected Update(String enterpriseId, String userId, String deviceId, String installId, Install content) {
                super(AndroidEnterprise.this, "PUT", "enterprises/{enterpriseId}/users/{userId}/devices/{deviceId}/installs/{installId}", content, Install.class);
                this.enterpriseId = enterpriseId;
                this.userId = userId;
                this.deviceId = deviceId;
                this.installId = installId;
            }
        }

        public Delete delete(String enterpriseId, String userId, String deviceId, String installId) {
            return new Delete(enterpriseId, userId, deviceId, installId);
        }

        public class Delete extends AndroidEnterpriseRequest<Void> {

            @Key
            private String enterpriseId;

            @Key
            private String userId;

            @Key
            private String deviceId;

            @Key
            private String installId;

            protected Delete(String enterpriseId, String userId, String deviceId, String installId) {
                super(AndroidEnterprise.this, "DELETE", "enterprises/{enterpriseId}/users/{userId}/devices/{deviceId}/installs/{installId}", null, Void.class);
                this.enterpriseId = enterpriseId;
                this.userId = userId;
                this.deviceId = deviceId;
                this.installId = installId;
            }
        }
    }

    public Storelayoutclusters storelayoutclusters() {
        return new Storelayoutclusters();
    }

    public class Storelayoutclusters {

        public List list(String enterpriseId, String pageId) {
            return new List(enterpriseId, pageId);
        }

        public class List extends AndroidEnterpriseRequest<StoreLayoutClustersListResponse> {

            @Key
            private String enterpriseId;

            @Key
            private String pageId;

            protected List(String enterpriseId, String pageId) {
                super(AndroidEnterprise.this, "GET", "enterprises/{enterpriseId}/storeLayout/pages/{pageId}/clusters", null, StoreLayoutClustersListResponse.class);
                this.enterpriseId = enterpriseId;
                this.pageId = pageId;
            }
        }

        public Delete delete(String enterpriseId, String pageId, String clusterId) {
            return new Delete(enterpriseId, pageId, clusterId);
        }

        public class Delete extends AndroidEnterpriseRequest<Void> {

            @Key
            private String enterpriseId;

            @Key
            private String pageId;

            @Key
            private String clusterId;

            protected Delete(String enterpriseId, String pageId, String clusterId) {
                super(AndroidEnterprise.this, "DELETE", "enterprises/{enterpriseId}/storeLayout/pages/{pageId}/clusters/{clusterId}", null, Void.class);
                this.enterpriseId = enterpriseId;
                this.pageId = pageId;
                this.clusterId = clusterId;
            }
        }

        public Insert insert(String enterpriseId, String pageId, StoreCluster content) {
            return new Insert(enterpriseId, pageId, content);
        }

        public class Insert extends AndroidEnterpriseRequest<StoreCluster> {

            @Key
            private String enterpriseId;

            @Key
            private String pageId;

            protected Insert(String enterpriseId, String pageId, StoreCluster content) {
                super(AndroidEnterprise.this, "POST", "enterprises/{enterpriseId}/storeLayout/pages/{pageId}/clusters", content, StoreCluster.class);
                this.enterpriseId = enterpriseId;
                this.pageId = pageId;
            }
        }
    }

    public Storelayoutpages storelayoutpages() {
        return new Storelayoutpages();
    }

    public class Storelayoutpages {

        public Patch patch(String enterpriseId, String pageId, StorePage content) {
            return new Patch(enterpriseId, pageId, content);
        }

        public class Patch extends AndroidEnterpriseRequest<StorePage> {

            @Key
            private String enterpriseId;

            @Key
            private String pageId;

            protected Patch(String enterpriseId, String pageId, StorePage content) {
                super(AndroidEnterprise.this, "PATCH", "enterprises/{enterpriseId}/storeLayout/pages/{pageId}", content, StorePage.class);
                this.enterpriseId = enterpriseId;
                this.pageId = pageId;
            }
        }

        public List list(String enterpriseId) {
            return new List(enterpriseId);
        }

        public class List extends AndroidEnterpriseRequest<StoreLayoutPagesListResponse> {

            @Key
            private String enterpriseId;

            protected List(String enterpriseId) {
                super(AndroidEnterprise.this, "GET", "enterprises/{enterpriseId}/storeLayout/pages", null, StoreLayoutPagesListResponse.class);
                this.enterpriseId = enterpriseId;
            }
        }

        public Delete delete(String enterpriseId, String pageId) {
            return new Delete(enterpriseId, pageId);
        }

        public class Delete extends AndroidEnterpriseRequest<Void> {

            @Key
            private String enterpriseId;

            @Key
            private String pageId;

            protected Delete(String enterpriseId, String pageId) {
                super(AndroidEnterprise.this, "DELETE", "enterprises/{enterpriseId}/storeLayout/pages/{pageId}", null, Void.class);
                this.enterpriseId = enterpriseId;
                this.pageId = pageId;
            }
        }

        public Insert insert(String enterpriseId, StorePage content) {
            return new Insert(enterpriseId, content);
        }

        public class Insert extends AndroidEnterpriseRequest<StorePage> {

            @Key
            private String enterpriseId;

            protected Insert(String enterpriseId, StorePage content) {
                super(AndroidEnterprise.this, "POST", "enterprises/{enterpriseId}/storeLayout/pages", content, StorePage.class);
                this.enterpriseId = enterpriseId;
            }
        }
    }

    public Serviceaccountkeys serviceaccountkeys() {
        return new Serviceaccountkeys();
    }

    public class Serviceaccountkeys {

        public Insert insert(String enterpriseId, ServiceAccountKey content) {
            return new Insert(enterpriseId, content);
        }

        public class Insert extends AndroidEnterpriseRequest<ServiceAccountKey> {

            @Key
            private String enterpriseId;

            protected Insert(String enterpriseId, ServiceAccountKey content) {
                super(AndroidEnterprise.this, "POST", "enterprises/{enterpriseId}/serviceAccountKeys", content, ServiceAccountKey.class);
                this.enterpriseId = enterpriseId;
            }
        }

        public List list(String enterpriseId) {
            return new List(enterpriseId);
        }

        public class List extends AndroidEnterpriseRequest<ServiceAccountKeysListResponse> {

            @Key
            private String enterpriseId;

            protected List(String enterpriseId) {
                super(AndroidEnterprise.this, "GET", "enterprises/{enterpriseId}/serviceAccountKeys", null, ServiceAccountKeysListResponse.class);
                this.enterpriseId = enterpriseId;
            }
        }

        public Delete delete(String enterpriseId, String keyId) {
            return new Delete(enterpriseId, keyId);
        }

        public class Delete extends AndroidEnterpriseRequest<Void> {

            @Key
            private String enterpriseId;

            @Key
            private String keyId;

            protected Delete(String enterpriseId, String keyId) {
                super(AndroidEnterprise.this, "DELETE", "enterprises/{enterpriseId}/serviceAccountKeys/{keyId}", null, Void.class);
                this.enterpriseId = enterpriseId;
                this.keyId = keyId;
            }
        }
    }
}
