/*
 * Replaces id tokens in quest text with names from a Resolver, all or nothing. An out-of-range id,
 * a resolver exception, an empty, null or overlong name, or a size overrun gives an empty,
 * incomplete Result. ITEM and MOB tokens are resolved as the IN and MN kinds.
 */
package hu.branolio.mobile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class R2QuestNameTokens {
    interface Resolver { String name(String kind,int id)throws Exception; }
    static final class Result {
        final String text; final boolean complete;
        Result(String text,boolean complete){this.text=text;this.complete=complete;}
    }

    private static final Pattern TOKEN=Pattern.compile(
            "\\[(?:(MN|IN|SN);|(ITEM|MOB) value;)([0-9]{1,7})\\]");
    private static final Pattern REMAINING=Pattern.compile(
            "\\[(?:(?:MN|IN|SN);|(?:ITEM|MOB)(?: |\\]))");
    private static final int LIMIT=256*1024, MAX_TOKENS=128;

    static Result expand(String raw,Resolver resolver){
        if(raw==null||raw.length()>LIMIT||resolver==null)return new Result("",false);
        Matcher matcher=TOKEN.matcher(raw);
        StringBuffer expanded=new StringBuffer();
        int count=0;
        while(matcher.find()){
            if(++count>MAX_TOKENS)return new Result("",false);
            String name;
            try{
                int id=Integer.parseInt(matcher.group(3));
                // Seven digits always parse, but ids above 2,000,000 are rejected here.
                if(id<1||id>2000000)return new Result("",false);
                String type=matcher.group(1);
                if(type==null)type=matcher.group(2).equals("ITEM")?"IN":"MN";
                name=resolver.name(type,id);
            }catch(Exception unresolved){return new Result("",false);}
            if(name==null||name.isEmpty()||name.length()>512)return new Result("",false);
            // Strip color codes and neutralize token and list markup characters.
            name=name.replaceAll("\\|c[0-9a-fA-F]{8}","").replace("|r","")
                    .replace('[','(').replace(']',')').replace('|','/')
                    .replace(';',',').replace('\n',' ').replace('\r',' ');
            for(int i=0;i<name.length();i++)if(Character.isISOControl(name.charAt(i)))
                return new Result("",false);
            // quoteReplacement makes '$' and '\' in a name literal instead of group references.
            matcher.appendReplacement(expanded,Matcher.quoteReplacement(name));
            if(expanded.length()>LIMIT)return new Result("",false);
        }
        matcher.appendTail(expanded);
        String result=expanded.toString();
        return new Result(result,result.length()<=LIMIT&&!REMAINING.matcher(result).find());
    }
}
