package ru.pelraro.fragments.mailbox;

/**
 * A person offered as a search suggestion. The search key is set by SearchPeopleCmd.
 */
public class PeopleLabel {

    private final String mFirstName;
    private final String mLastName;
    private String mSearchKey;

    public PeopleLabel(String firstName, String lastName, String email) {
        mFirstName = firstName;
        mLastName = lastName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getSearchKey() {
        return mSearchKey;
    }

    public void setSearchKey(String searchKey) {
        mSearchKey = searchKey;
    }
}
