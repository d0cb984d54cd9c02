/*
 * Holds a user's country, city and IP address as public fields.
 */
package cube.service.user.model;

/**
 * 用户的地理位置，由登录时的 IP 查询得到。
 */
public class Location {

    public String country;

    public String city;

    public String ip;
}
