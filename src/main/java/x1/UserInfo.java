/*
 * Carries the signed-in user's profile together with the reply status. parse fills it from one
 * JSON reply, UserInfoViewModel later attaches five CountInfo counts, and equals compares
 * everything so an unchanged profile can be recognised. isEmpty and isValid judge a profile by its
 * id and status.
 */
package x1;

import app.model.ApiResult;
import app.model.ErrorResult;

import java.util.Objects;

import org.json.JSONObject;

import user.CountInfo;

/**
 * 登录用户的资料，同时带有接口的状态(code/message)
 */
public class UserInfo extends ApiResult {
    private int userId;
    private int userType;
    private String account;
    private String nickname;
    private String avatar;
    private String profileBackground;
    private String email;
    private String phone;
    private String introduce;

    /**
     * Each count starts as a fresh CountInfo, which is empty with value 0, so a profile whose
     * counts were never loaded still has one for each.
     */
    private CountInfo worksCount = new CountInfo();
    private CountInfo worksLikeCount = new CountInfo();
    private CountInfo worksViewCount = new CountInfo();
    private CountInfo fansCount = new CountInfo();
    private CountInfo followCount = new CountInfo();

    /**
     * Used both for error results, which keep userId 0 and so count as empty, and as the starting
     * point of parse.
     */
    public UserInfo(ResultCode code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Keys: code, message, data.{id, user_type, account, nickname, avatar, profile_background,
     * email, phone, introduce}. A failed status keeps the empty profile.
     */
    public static UserInfo parse(String json) throws Exception {
        ApiResult status = ErrorResult.fromJson(json);
        UserInfo info = new UserInfo(status.getCode(), status.getMessage());
        if (info.isSuccess()) {
            // If the status is success but the text is not a JSON object, new JSONObject throws
            // and parse passes the exception on. UserInfoViewModel turns it into ERR_UnKnow.
            JSONObject data = new JSONObject(json).optJSONObject("data");
            if (data != null) {
                // optInt gives 0 and optString gives an empty string for a missing key, so a
                // profile without an id reads as empty.
                info.userId = data.optInt("id");
                info.userType = data.optInt("user_type");
                info.account = data.optString("account");
                info.nickname = data.optString("nickname");
                info.avatar = data.optString("avatar");
                info.profileBackground = data.optString("profile_background");
                info.email = data.optString("email");
                info.phone = data.optString("phone");
                info.introduce = data.optString("introduce");
            }
        }
        return info;
    }

    /**
     * Equal when the status and every profile field and count are equal, so LiveData's
     * distinctUntilChanged lets a changed profile through.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // super.equals must hold as well, so whatever ApiResult compares counts too.
        if (!(obj instanceof UserInfo) || !super.equals(obj))
            return false;
        UserInfo other = (UserInfo) obj;
        // Strings go through Objects.equals, so two null fields match.
        return userId == other.userId && userType == other.userType
                && Objects.equals(account, other.account) && Objects.equals(nickname, other.nickname)
                && Objects.equals(avatar, other.avatar) && Objects.equals(profileBackground, other.profileBackground)
                && Objects.equals(email, other.email) && Objects.equals(phone, other.phone)
                && Objects.equals(introduce, other.introduce)
                && sameCount(worksCount, other.worksCount) && sameCount(worksLikeCount, other.worksLikeCount)
                && sameCount(worksViewCount, other.worksViewCount) && sameCount(fansCount, other.fansCount)
                && sameCount(followCount, other.followCount);
    }

    /**
     * A loaded count of 0 differs from a count not loaded yet.
     */
    private static boolean sameCount(CountInfo a, CountInfo b) {
        return a.getValue() == b.getValue() && a.isEmpty() == b.isEmpty();
    }

    @Override
    public int hashCode() {
        // Hashes only code, userId, nickname and avatar. Objects that differ only in other fields
        // share a hash and are told apart by equals.
        return Objects.hash(code, userId, nickname, avatar);
    }

    public boolean isEmpty() {
        // Ids of 0 or below mean no profile; parse leaves 0 when data or its id is missing.
        return userId <= 0;
    }

    public boolean isValid() {
        // For example, a success reply whose data lacks an id is a success yet not valid.
        return isSuccess() && !isEmpty();
    }

    public int getUserId() {
        return userId;
    }

    public int getUserType() {
        return userType;
    }

    public String getAccount() {
        return account;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getProfileBackground() {
        return profileBackground;
    }

    public void setProfileBackground(String profileBackground) {
        this.profileBackground = profileBackground;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * The account is the bound phone number, so it follows a changed phone.
     */
    public void setPhone(String phone) {
        this.phone = phone;
        this.account = phone;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public CountInfo getWorksCount() {
        return worksCount;
    }

    public void setWorksCount(CountInfo worksCount) {
        // The count setters replace the whole CountInfo. UserInfoViewModel calls them from its
        // count callbacks before the profile is published.
        this.worksCount = worksCount;
    }

    public CountInfo getWorksLikeCount() {
        return worksLikeCount;
    }

    public void setWorksLikeCount(CountInfo worksLikeCount) {
        this.worksLikeCount = worksLikeCount;
    }

    public CountInfo getWorksViewCount() {
        return worksViewCount;
    }

    public void setWorksViewCount(CountInfo worksViewCount) {
        this.worksViewCount = worksViewCount;
    }

    public CountInfo getFansCount() {
        return fansCount;
    }

    public void setFansCount(CountInfo fansCount) {
        this.fansCount = fansCount;
    }

    public CountInfo getFollowCount() {
        return followCount;
    }

    public void setFollowCount(CountInfo followCount) {
        this.followCount = followCount;
    }
}
