/*
 * A mutable holder that the caller fills after a token response and then queries with its own
 * clock. The expiry values are absolute millisecond instants, so the now passed to the setDef
 * methods and to the isExpires methods must come from the same clock.
 */
package com.elleno.social.net;

/**
 * A2 令牌：访问令牌和刷新令牌及各自的过期时刻（毫秒）。
 * 服务器没给有效期时使用默认值：访问令牌 2 小时，刷新令牌 30 天。
 */
public class NetA2Token {
    public static final long DEF_ACCESS_EXPIRES = 2 * 3600 * 1000L;
    public static final long DEF_REFRESH_EXPIRES = 30 * 24 * 3600 * 1000L;

    private String accessToken;
    private long accessTokenExpires;
    private String refreshToken;
    private long refreshTokenExpires;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getAccessTokenExpires() {
        return accessTokenExpires;
    }

    public void setAccessTokenExpires(long accessTokenExpires) {
        this.accessTokenExpires = accessTokenExpires;
    }

    public void setDefAccessTokenExpires(long now) {
        // Example: now 1,000,000 gives 8,200,000, which is two hours later.
        this.accessTokenExpires = now + DEF_ACCESS_EXPIRES;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getRefreshTokenExpires() {
        return refreshTokenExpires;
    }

    public void setRefreshTokenExpires(long refreshTokenExpires) {
        this.refreshTokenExpires = refreshTokenExpires;
    }

    public void setDefRefreshTokenExpires(long now) {
        this.refreshTokenExpires = now + DEF_REFRESH_EXPIRES;
    }

    public boolean isAccessTokenExpires(long now) {
        // An expiry equal to now already counts as expired. After clear, the stored 0 reads as
        // expired for any positive now.
        return accessTokenExpires <= now;
    }

    public boolean isRefreshTokenExpires(long now) {
        return refreshTokenExpires <= now;
    }

    public void clear() {
        accessToken = null;
        accessTokenExpires = 0;
        refreshToken = null;
        refreshTokenExpires = 0;
    }
}
