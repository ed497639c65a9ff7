/*
 * Base for models with an int id and a title; its setters return the object itself so calls can be
 * chained.
 */
package app.model;

public abstract class BaseModel extends BaseItem  implements Identifiable {
    protected int id;
    protected String title;

    @Override
    public int getId() {
        return id;
    }

    public Identifiable setTitle2(String title) {
        this.title = title;
        return this;
    }

    public Identifiable setId(int id) {
        this.id = id;
        return this;
    }
}
