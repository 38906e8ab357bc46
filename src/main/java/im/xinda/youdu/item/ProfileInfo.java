package im.xinda.youdu.item;

import java.util.List;

/**
 * Profile details; every field starts null, and the tag and role lists are kept as given rather
 * than copied, so later changes by the caller show through here.
 */
public class ProfileInfo {
	private String nickname;
	private String department;
	private String phone;
	private String email;
	private String address;
	private List<String> tags;
	private List<String> roles;

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public List<String> getRoles() {
		return roles;
	}

	public void setRoles(List<String> roles) {
		this.roles = roles;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	//---------------- contact card fields as the message parser names them ----------------
	// address holds the title, nickname the mobile and phone its title, department the QQ number
	// and email its title, tags the link titles and roles the link urls.

	public String getTitle() {
		return address;
	}

	public void setTitle(String title) {
		this.address = title;
	}

	public void setMobile(String mobile) {
		this.nickname = mobile;
	}

	public void setMobileTitle(String mobileTitle) {
		this.phone = mobileTitle;
	}

	public void setQq(String qq) {
		this.department = qq;
	}

	public void setQqTitle(String qqTitle) {
		this.email = qqTitle;
	}

	public void setLinkTitles(List<String> linkTitles) {
		this.tags = linkTitles;
	}

	public void setLinkUrls(List<String> linkUrls) {
		this.roles = linkUrls;
	}
}
