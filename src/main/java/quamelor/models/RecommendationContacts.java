/*
 * Holds a list of RecommendationContact and a phones string side by side; both start null, and
 * nothing ties one to the other.
 */
package quamelor.models;

import java.util.List;

public class RecommendationContacts {

	public List<RecommendationContact> getList() {
		return list;
	}

	public void setList(List<RecommendationContact> list) {
		this.list = list;
	}

	public String getPhones() {
		return phones;
	}

	public void setPhones(String phones) {
		this.phones = phones;
	}

	private List<RecommendationContact> list;
	private String phones;

}
