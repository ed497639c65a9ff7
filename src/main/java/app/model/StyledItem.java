/*
 * Model whose style is held as an ApiResult, starting as an ErrorResult and replaced through
 * setStyle with a code and text.
 */
package app.model;

public class StyledItem extends BaseModel {
    protected ApiResult style;

    {
        style = new ErrorResult();
    }

    /**
     * True only when a style exists and reports success; the initial ErrorResult goes through the
     * same check.
     */
    public boolean hasStyle() {
        return style != null && style.isSuccess();
    }

    public ApiResult.ResultCode getStyleType() {
        return style.getCode();
    }

    public String getStyleText() {
        return style.getMessage();
    }

    public ApiResult getStyle() {
        return style;
    }

    public <T extends StyledItem> T setStyle(ApiResult.ResultCode code, String text) {
        style = ApiResult.create(code, text);
        return (T) this;
    }

}
