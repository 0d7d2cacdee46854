/*
 * Builds a search URL from a keyword and a request mode and asks the owner to open it, showing the
 * menu when the open succeeds. normalizeKeyword cleans the keyword and also sets keywordMode,
 * which buildUrl reads, so the two must run in that order. run repeats the open for the URL left
 * by the latest search.
 */
package unnamed;

/**
 * search request
 *
 */
public final class SearchRequest implements Runnable
{
  private AppContext owner;
  private String url,baseUrl;
  private boolean keywordMode = false;

  /**
   * The third argument is not stored.
   */
  public SearchRequest(AppContext c, String baseUrl, String p)
  {
    owner = c;
    this.baseUrl = baseUrl;

  }
  
  /**
   * 生成url并打开
   *
   * @param kw 关键词
   * @param mode 请求类型
   */
  public final void search(String kw, int mode)
  {
    kw = normalizeKeyword(kw);
    url = buildUrl(kw, mode);
            
    try
    {
      if(!owner.openUrl(url))
        return;
      owner.showMenu();
    }
    catch(Exception e){}
  }
  
  public final void run()
  {
    try
    {
      if(!owner.openUrl(url))
        return;
      owner.showMenu();
    }
    catch(Exception e){}
  }

  /**
   * Digits alone, or an empty keyword, are copied unchanged and sent as mo. Letters and spaces
   * with no other characters collapse each run of spaces to one and drop trailing ones, so "ab
   * cd " becomes "ab cd". Any other character removes all spaces. Both of these are sent as kw. A
   * failed UrlEncoder.encode returns null.
   */
  private String normalizeKeyword(String kw)
  {
    boolean containsEnglish = false;
    boolean containsOthers = false;
    char c;
    
    // 判断是否含有字母或者其它字符
    for(int i = 0; i < kw.length(); i++)
    {
      c = kw.charAt(i);
      if(c >= '0' && c <= '9')
      {}
      else if((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c == ' '))
        containsEnglish = true;
      else
        containsOthers = true;
    }
    
    int searchMode;
    if(containsOthers)
      searchMode = 2;
    else if(containsEnglish)
      searchMode = 1;
    else
      searchMode = 0;
      
    StringBuffer str = new StringBuffer();
    switch(searchMode)
    {
      case 0:
        keywordMode = false;
        for(int i = 0; i < kw.length(); i++)
          str.append(kw.charAt(i));
        break;
      case 1:
        // 只保留单词之间的空格
        keywordMode = true;
        for(int i = 0; i < kw.length(); i++)
        {
          c = kw.charAt(i);
          if(c == ' ')
          {
            for(int j = i + 1; j < kw.length(); j++)
            {
              if(kw.charAt(j) != ' ')
              {
                str.append(c);
                break;
              }
              else
                i++;
            }
          }
          else
            str.append(c);
        }
        break;
      case 2:
        // 去掉所有空格
        keywordMode = true;
        for(int i = 0; i < kw.length(); i++)
        {
          c = kw.charAt(i);
          if(c != ' ')
            str.append(c);
        }
        break;
    }
    String keyword = null;
    try
    {
      keyword = UrlEncoder.encode(str.toString());
    }
    catch(Exception e){}
    return keyword;
  }
  
  private String buildUrl(String kw, int mode)
  {
    StringBuffer url = new StringBuffer();
    {
      url.append(baseUrl);
      url.append("?m=");
      
      // Modes 0, 1 and 2 select cam, input and bookmark; any other mode leaves m empty.
      switch(mode)
      {
        case 0:
          url.append("cam");
          break;
        case 1:
          url.append("input");
          break;
        case 2:
          url.append("bookmark");
          break;
      }
      url.append("&os=");
      url.append("java");
      url.append("&v=");
      url.append("v2.0_java");
      // keywordMode comes from the normalizeKeyword call that produced kw.
      if(keywordMode)
        url.append("&kw=");
      else
        url.append("&mo=");
      url.append(kw);
      
      url.append("&f=c");
      url.append("&pid=0002");
      
      url.append("&p=");
      url.append("E");
      
      url.append("&bt=1");
    }
    
    return url.toString();
  }
}
