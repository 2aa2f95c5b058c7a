/*
 * Pairs a newVersion flag with the details of one client package, held in the nested
 * ClientPackageVoBean. The package fields are plain values with getters and setters. isForceUpdate
 * is the only derived value, and it depends on updateType alone. A caller reads isNewVersion and
 * then getClientPackageVo for the package details.
 */
package com.zentafen.kzt.ssologin.bean;

public class UpdateVersionBean {

    /**
     * Null until setClientPackageVo is called, so readers must handle a missing package even when
     * newVersion is true.
     */
    private ClientPackageVoBean clientPackageVo;
    /**
     * Independent of clientPackageVo: nothing here ties the flag to whether package details are
     * present.
     */
    private boolean newVersion;

    public ClientPackageVoBean getClientPackageVo() {
        return clientPackageVo;
    }

    public boolean isNewVersion() {
        return newVersion;
    }

    public void setClientPackageVo(ClientPackageVoBean clientPackageVo) {
        this.clientPackageVo = clientPackageVo;
    }

    public void setNewVersion(boolean newVersion) {
        this.newVersion = newVersion;
    }

    /**
     * Static nested class, so instances need no enclosing UpdateVersionBean and can be created and
     * passed on their own.
     */
    public static class ClientPackageVoBean {

        private String description;
        private int deviceType;
        private String downloadLink;
        /**
         * long, so package sizes beyond the int range of about 2.1 billion still fit.
         */
        private long downloadSize;
        private String id;
        /**
         * Typed as Object, so any value can be stored; callers must check the runtime type before
         * casting. The same holds for updatedUserNumber.
         */
        private Object notUpdatedUserNumber;
        private String packageName;
        private int packageType;
        private String packageVersion;
        private String updateContent;
        private int updateType;
        private Object updatedUserNumber;
        private long uploadTime;

        public String getDescription() {
            return description;
        }

        public int getDeviceType() {
            return deviceType;
        }

        public String getDownloadLink() {
            return downloadLink;
        }

        public long getDownloadSize() {
            return downloadSize;
        }

        public String getId() {
            return id;
        }

        public Object getNotUpdatedUserNumber() {
            return notUpdatedUserNumber;
        }

        public String getPackageName() {
            return packageName;
        }

        public int getPackageType() {
            return packageType;
        }

        public String getPackageVersion() {
            return packageVersion;
        }

        public String getUpdateContent() {
            return updateContent;
        }

        public int getUpdateType() {
            return updateType;
        }

        public Object getUpdatedUserNumber() {
            return updatedUserNumber;
        }

        public long getUploadTime() {
            return uploadTime;
        }

        /**
         * True only when updateType is exactly 1; 0, 2 or any other value, including the default 0
         * of an unset field, returns false.
         */
        public boolean isForceUpdate() {
            return updateType == 1;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setDeviceType(int deviceType) {
            this.deviceType = deviceType;
        }

        public void setDownloadLink(String downloadLink) {
            this.downloadLink = downloadLink;
        }

        public void setDownloadSize(long downloadSize) {
            this.downloadSize = downloadSize;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setNotUpdatedUserNumber(Object notUpdatedUserNumber) {
            this.notUpdatedUserNumber = notUpdatedUserNumber;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setPackageType(int packageType) {
            this.packageType = packageType;
        }

        public void setPackageVersion(String packageVersion) {
            this.packageVersion = packageVersion;
        }

        public void setUpdateContent(String updateContent) {
            this.updateContent = updateContent;
        }

        public void setUpdateType(int updateType) {
            this.updateType = updateType;
        }

        public void setUpdatedUserNumber(Object updatedUserNumber) {
            this.updatedUserNumber = updatedUserNumber;
        }

        public void setUploadTime(long uploadTime) {
            this.uploadTime = uploadTime;
        }
    }
}
