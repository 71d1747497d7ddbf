/*
 * Serializable bean holding an advert's content text; the level and order setters store nothing.
 */
package com.galberex.hp.bean;

import java.io.Serializable;

public class Adverts implements Serializable {
  private String content;

  public void setLevel(int level) {
  }

  public void setOrder(int order) {
  }

  public void setContent(String content) {
    this.content = content;
  }

  public String getContent() {
    return content;
  }
}
