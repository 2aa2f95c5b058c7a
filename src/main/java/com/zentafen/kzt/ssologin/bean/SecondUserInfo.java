/*
 * Mirrors a nested response tree: serviceResponse holds authenticationSuccess, which holds a user
 * string and an attributes object with a display name and a numeric id. Nothing is initialised at
 * any level. A caller reading the id must therefore check serviceResponse, authenticationSuccess
 * and attributes for null in turn.
 */
package com.zentafen.kzt.ssologin.bean;

public class SecondUserInfo {
    private ServiceResponseBean serviceResponse;

    public ServiceResponseBean getServiceResponse() {
        return serviceResponse;
    }

    public void setServiceResponse(ServiceResponseBean serviceResponse) {
        this.serviceResponse = serviceResponse;
    }

    public static class ServiceResponseBean {
        private AuthenticationSuccessBean authenticationSuccess;

        public AuthenticationSuccessBean getAuthenticationSuccess() {
            return authenticationSuccess;
        }

        public void setAuthenticationSuccess(AuthenticationSuccessBean authenticationSuccess) {
            this.authenticationSuccess = authenticationSuccess;
        }

        public static class AuthenticationSuccessBean {
            private AttributesBean attributes;
            private String user;

            public AttributesBean getAttributes() {
                return attributes;
            }

            public String getUser() {
                return user;
            }

            public void setAttributes(AttributesBean attributes) {
                this.attributes = attributes;
            }

            public void setUser(String user) {
                this.user = user;
            }

            public static class AttributesBean {
                private String displayName;
                /**
                 * A boxed Long, so an absent id stays null. Unboxing it to long without a check
                 * throws NullPointerException.
                 */
                private Long id;

                public String getDisplayName() {
                    return displayName;
                }

                public Long getId() {
                    return id;
                }

                public void setDisplayName(String displayName) {
                    this.displayName = displayName;
                }

                public void setId(Long id) {
                    this.id = id;
                }
            }
        }
    }
}
