/*
 * Immutable NTRIP connection setting that Jackson rebuilds from JSON through the annotated
 * constructor, whose property names are the JSON keys. Equality and hash cover all six fields,
 * password included.
 */
package jp.evdarix.kabuto.orbisnet;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * NTRIP キャスターへの接続設定（~/Documents/ntrip_configs.json に保存される1件）
 */
public class NtripConfig {
    private final String name;
    private final String url;
    private final int port;
    private final String mountPoint;
    private final String username;
    private final String password;

    @JsonCreator
    public NtripConfig(@JsonProperty("name") String name, @JsonProperty("url") String url,
            @JsonProperty("port") int port, @JsonProperty("mountPoint") String mountPoint,
            @JsonProperty("username") String username, @JsonProperty("password") String password) {
        this.name = name;
        this.url = url;
        this.port = port;
        this.mountPoint = mountPoint;
        this.username = username;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getPort() {
        return port;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    // 保存後に読み直した設定もコンボボックス上で同じ項目として扱う
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NtripConfig)) return false;
        NtripConfig c = (NtripConfig) o;
        // Two settings that differ only in password count as different items.
        return port == c.port && Objects.equals(name, c.name) && Objects.equals(url, c.url)
                && Objects.equals(mountPoint, c.mountPoint) && Objects.equals(username, c.username)
                && Objects.equals(password, c.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, url, port, mountPoint, username, password);
    }

    // コンボボックスとステータス表示用
    @Override
    public String toString() {
        // For example name A, url host, port 2101 and mount MP give "A (host:2101/MP)"; a null
        // field prints as null.
        return name + " (" + url + ":" + port + "/" + mountPoint + ")";
    }
}
