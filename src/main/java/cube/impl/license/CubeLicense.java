/*
 * Models a Cube license as a plain object that Gson fills from JSON, with most top-level fields
 * bound to capitalised keys through @SerializedName and the rest keyed by their Java field names.
 * Nested static classes describe the core, HTTP, file, storage and ICE server endpoints, the
 * conference capture addresses, the company and the old number ranges. Permission is an enum whose
 * constant names are the values read from the Permissions array. Most setters are protected, so
 * code outside this package and its subclasses can only read the license. setNumberLimits is the
 * one accessor that writes more than its own field.
 */
package cube.impl.license;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Cube 许可证。
 */
public class CubeLicense {

    /**
     * 版本。
     */
    @Deprecated
    @SerializedName("ConfigVersion")
    private String configVersion = "3.0";

    /**
     * 密钥。
     */
    @Deprecated
    @SerializedName("AppKey")
    private String appKey;

    /**
     * 应用 ID。
     */
    @SerializedName("AppId")
    private String appId;

    /**
     * 最大用户数量。
     */
    @SerializedName("MaxUsers")
    private long maxUsers;

    /**
     * 起始序号。
     */
    @Deprecated
    @SerializedName("BeginNumber")
    private long beginNumber;

    /**
     * 终止序号。
     */
    @Deprecated
    @SerializedName("EndNumber")
    private long endNumber;

    @Deprecated
    private List<NumberLimit> numberLimits;

    /**
     * 生效时间。
     */
    @SerializedName("BeginDate")
    private long beginDate;

    /**
     * 过期时间。
     */
    @SerializedName("EndDate")
    private long endDate;

    /**
     * The field has the same name as its nested type. Inside this class, a bare CubeServer used in
     * an expression means the field and not the type, because the variable obscures the type name.
     */
    @SerializedName("CubeServer")
    private CubeServer CubeServer;
    private FileServer FileServer;
    private StorageServer StorageServer;

    /**
     * HTTP/HTTPS 服务。
     */
    @SerializedName("CubeHttpServer")
    private CubeHttpServer cubeHttpServer;

    /**
     * 会议服务。
     */
    @SerializedName("Conference")
    private Conference conference;

    /**
     * ICE 服务列表。
     */
    @SerializedName("ICEServers")
    private List<ICEServer> iceServers;

    /**
     * Gson reads each string by matching it to a Permission constant name. A string that matches
     * no constant becomes a null entry in the list.
     */
    @SerializedName("Permissions")
    private List<Permission> permissions;

    /**
     * 公司。
     */
    @SerializedName("Company")
    private Company company;

    /**
     * 许可证版本。
     */
    @SerializedName("Version")
    private String version = "3.0";

    /**
     * 创建时间。
     */
    @SerializedName("CreateTime")
    private long createTime;

    /**
     * 上次更新时间。
     */
    @SerializedName("UpdateTime")
    private long updateTime;

    /**
     * 节点 ID 。
     */
    @SerializedName("NodeId")
    private long nodeId;

    /**
     * 返回 AppKey 。
     */
    @Deprecated
    public String getAppKey() {
        return appKey;
    }

    @Deprecated
    protected void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppId() {
        return appId;
    }

    protected void setAppId(String appId) {
        this.appId = appId;
    }

    public long getMaxUsers() {
        return maxUsers;
    }

    public void setMaxUsers(long maxUsers) {
        this.maxUsers = maxUsers;
    }

    @Deprecated
    public long getBeginNumber() {
        return beginNumber;
    }

    @Deprecated
    protected void setBeginNumber(long beginNumber) {
        this.beginNumber = beginNumber;
    }

    @Deprecated
    public long getEndNumber() {
        return endNumber;
    }

    @Deprecated
    protected void setEndNumber(long endNumber) {
        this.endNumber = endNumber;
    }

    public long getBeginDate() {
        return beginDate;
    }

    protected void setBeginDate(long beginDate) {
        this.beginDate = beginDate;
    }

    public long getEndDate() {
        return endDate;
    }

    protected void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    @Deprecated
    public List<NumberLimit> getNumberLimits() {
        return numberLimits;
    }

    @Deprecated
    public void setNumberLimits(List<NumberLimit> numberLimits) {
        this.numberLimits = numberLimits;
        // Only the first range is copied into the deprecated scalar fields. An empty or null list
        // leaves beginNumber and endNumber as they were. For example, the list [{1,100},{200,300}]
        // sets beginNumber=1 and endNumber=100, and the second range is kept only in numberLimits.
        if (null != numberLimits && numberLimits.size() > 0) {
            this.beginNumber = numberLimits.get(0).getBeginNumber();
            this.endNumber = numberLimits.get(0).getEndNumber();
        }
    }

    public CubeServer getCubeServer() {
        return CubeServer;
    }

    protected void setCubeServer(CubeServer cubeServer) {
        CubeServer = cubeServer;
    }

    public FileServer getFileServer() {
        return FileServer;
    }

    protected void setFileServer(FileServer fileServer) {
        FileServer = fileServer;
    }

    public StorageServer getStorageServer() {
        return StorageServer;
    }

    protected void setStorageServer(StorageServer storageServer) {
        StorageServer = storageServer;
    }

    public CubeHttpServer getCubeHttpServer() {
        return cubeHttpServer;
    }

    protected void setCubeHttpServer(CubeHttpServer cubeHttpServer) {
        this.cubeHttpServer = cubeHttpServer;
    }

    protected void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    public List<ICEServer> getIceServers() {
        return iceServers;
    }

    protected void setIceServers(List<ICEServer> iceServers) {
        this.iceServers = iceServers;
    }

    public Conference getConference() {
        return conference;
    }

    protected void setConference(Conference conference) {
        this.conference = conference;
    }

    public List<Permission> getPermissions() {
        return this.permissions;
    }

    protected void setPermissions(List<Permission> permissions) {
        this.permissions = permissions;
    }

    public Company getCompany() {
        return company;
    }

    protected void setCompany(Company company) {
        this.company = company;
    }

    public String getVersion() {
        return version;
    }

    protected void setVersion(String version) {
        this.version = version;
    }

    public long getCreateTime() {
        return createTime;
    }

    protected void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public long getNodeId() {
        return nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * Cube 服务器信息。
     */
    public static class CubeServer {

        /**
         * IP 地址。
         */
        @SerializedName("IP")
        protected String ip;

        /**
         * 主机名。
         */
        @SerializedName("Host")
        protected String host;

        /**
         * TCP 端口。
         */
        @SerializedName("TCPPort")
        protected int tcpPort;

        /**
         * HTTP 端口。
         */
        @SerializedName("HTTPPort")
        protected int httpPort;

        /**
         * The no-arg constructor lets Gson create the object, and every port stays 0 until a key
         * supplies it.
         */
        public CubeServer() {
        }

        public CubeServer(String ip, String host, int tcpPort, int httpPort) {
            this.ip = ip;
            this.host = host;
            this.tcpPort = tcpPort;
            this.httpPort = httpPort;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            // A null host is ignored and the previous value is kept, while setIp has no such check
            // and does accept null.
            if (null != host) {
                this.host = host;
            }
        }

        public int getTcpPort() {
            return tcpPort;
        }

        public void setTcpPort(int tcpPort) {
            this.tcpPort = tcpPort;
        }

        public int getHttpPort() {
            return httpPort;
        }

        public void setHttpPort(int httpPort) {
            this.httpPort = httpPort;
        }
    }

    /**
     * HTTP/HTTPS 服务。
     */
    public static class CubeHttpServer {

        /**
         * IP 地址。
         */
        @SerializedName("IP")
        protected String ip;

        /**
         * 主机名。
         */
        @SerializedName("Host")
        protected String host;

        /**
         * HTTP 端口。
         */
        @SerializedName("HTTPPort")
        protected int httpPort;

        /**
         * SSL 端口。
         */
        @SerializedName("SSLPort")
        protected int sslPort;

        public CubeHttpServer() {
        }

        public CubeHttpServer(String ip, String host, int httpPort, int sslPort) {
            this.ip = ip;
            this.host = host;
            this.httpPort = httpPort;
            this.sslPort = sslPort;
        }

        public String getIp() {
            return ip;
        }

        protected void setIp(String ip) {
            this.ip = ip;
        }

        public String getHost() {
            return host;
        }

        protected void setHost(String host) {
            // The null guard matches CubeServer.setHost, but every setter in this class is
            // protected.
            if (null != host) {
                this.host = host;
            }
        }

        public int getHttpPort() {
            return httpPort;
        }

        protected void setHttpPort(int httpPort) {
            this.httpPort = httpPort;
        }

        public int getSslPort() {
            return sslPort;
        }

        protected void setSslPort(int sslPort) {
            this.sslPort = sslPort;
        }
    }

    /**
     * 会议服务信息。
     */
    public static class Conference {

        /**
         * HTTP 采集。
         */
        @SerializedName("HTTPCapture")
        protected String httpCapture;

        /**
         * HTTPS 采集。
         */
        @SerializedName("SSLCapture")
        protected String sslCapture;

        public Conference() {
        }

        /**
         * Both values are stored exactly as given, with no parsing, because they are capture
         * addresses held as plain strings.
         */
        public Conference(String httpCapture, String sslCapture) {
            this.httpCapture = httpCapture;
            this.sslCapture = sslCapture;
        }

        public String getHttpCapture() {
            return httpCapture;
        }

        protected void setHttpCapture(String httpCapture) {
            this.httpCapture = httpCapture;
        }

        public String getSslCapture() {
            return sslCapture;
        }

        protected void setSslCapture(String sslCapture) {
            this.sslCapture = sslCapture;
        }
    }

    /**
     * 文件服务器信息。
     */
    public static class FileServer {

        /**
         * IP 地址。
         */
        protected String IP;

        /**
         * 主机名。
         */
        protected String Host;

        /**
         * SSL 端口。
         */
        protected String SSLPort;

        /**
         * HTTP 端口。
         */
        protected String HTTPPort;

        public String getIP() {
            return IP;
        }

        public void setIP(String IP) {
            this.IP = IP;
        }

        public String getHost() {
            return Host;
        }

        public void setHost(String host) {
            Host = host;
        }

        public String getSSLPort() {
            return SSLPort;
        }

        public void setSSLPort(String SSLPort) {
            this.SSLPort = SSLPort;
        }

        public String getHTTPPort() {
            return HTTPPort;
        }

        public void setHTTPPort(String HTTPPort) {
            this.HTTPPort = HTTPPort;
        }
    }

    /**
     * Has the same shape and key names as FileServer, and is filled from the StorageServer key.
     */
    public static class StorageServer {

        protected String IP;

        protected String Host;

        protected String SSLPort;

        protected String HTTPPort;

        public String getIP() {
            return IP;
        }

        public void setIP(String IP) {
            this.IP = IP;
        }

        public String getHost() {
            return Host;
        }

        public void setHost(String host) {
            Host = host;
        }

        public String getSSLPort() {
            return SSLPort;
        }

        public void setSSLPort(String SSLPort) {
            this.SSLPort = SSLPort;
        }

        public String getHTTPPort() {
            return HTTPPort;
        }

        public void setHTTPPort(String HTTPPort) {
            this.HTTPPort = HTTPPort;
        }
    }

    /**
     * ICE 服务信息。
     */
    public static class ICEServer {

        /**
         * IP 地址。
         */
        @SerializedName("IP")
        protected String ip;

        /**
         * 主机名。
         */
        @SerializedName("Host")
        protected String host;

        /**
         * 端口。
         */
        @SerializedName("Port")
        protected int port;

        /**
         * 用户名。
         */
        @SerializedName("Username")
        protected String username;

        /**
         * 密码。
         */
        @SerializedName("Password")
        protected String password;

        public ICEServer() {
        }

        public ICEServer(String ip, String host, int port, String username, String password) {
            this.ip = ip;
            this.host = host;
            this.port = port;
            this.username = username;
            this.password = password;
        }

        public String getIp() {
            return this.ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public String getHost() {
            return host;
        }

        protected void setHost(String host) {
            // A null host is skipped, as in the other server classes, so the host set by the
            // constructor or by an earlier call stays.
            if (null != host) {
                this.host = host;
            }
        }

        public int getPort() {
            return port;
        }

        protected void setPort(int port) {
            this.port = port;
        }

        public String getUsername() {
            return this.username;
        }

        protected void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return this.password;
        }

        protected void setPassword(String password) {
            this.password = password;
        }

        @Override
        public String toString() {
            // The output lists host, port, username and password, and leaves out ip.
            final StringBuilder sb = new StringBuilder("ICEServer{");
            sb.append("host='").append(host).append('\'');
            sb.append(", port=").append(port);
            sb.append(", username='").append(username).append('\'');
            sb.append(", password='").append(password).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Its fields have no annotations, so Gson keys them as "beginNumber" and "endNumber".
     * LicenseService never reads this class; only CubeLicense.setNumberLimits uses it.
     */
    @Deprecated
    public static class NumberLimit {

        private long beginNumber;

        private long endNumber;

        public long getBeginNumber() {
            return beginNumber;
        }

        public void setBeginNumber(long beginNumber) {
            this.beginNumber = beginNumber;
        }

        public long getEndNumber() {
            return endNumber;
        }

        public void setEndNumber(long endNumber) {
            this.endNumber = endNumber;
        }
    }

    /**
     * 公司信息。
     */
    public static class Company {

        /**
         * 公司名称。
         */
        @SerializedName("Name")
        protected String name;

        /**
         * 官网地址。
         */
        @SerializedName("Website")
        protected String website;

        public Company() {
        }

        public Company(String name, String website) {
            this.name = name;
            this.website = website;
        }

        public String getName() {
            return name;
        }

        protected void setName(String name) {
            this.name = name;
        }

        public String getWebsite() {
            return website;
        }

        protected void setWebsite(String website) {
            this.website = website;
        }
    }

    /**
     * Each constant name is the exact string expected in the license JSON's Permissions array, and
     * matching is case-sensitive.
     */
    public static enum Permission {

        MESSAGE,

        AUDIO,

        VIDEO,

        WHITEBOARD,

        GROUP,

        CONFERENCE,

        REMOTE_DESKTOP,

        INSTRUCTION,

        LIVE,
    }
}
