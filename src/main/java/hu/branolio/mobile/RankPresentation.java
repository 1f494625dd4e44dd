/*
 * Builds rank text, colors and bonuses from a point total, in Hungarian or English. Negative
 * totals use five fixed bands. Totals below 200,000,000 step every NAME_STEP through special names
 * and generated adjective-role-numeral names. 200,000,000 up to 220,000,000 is a single
 * "Phenomenal" rank, and above that come 20,000,000-wide end tiers. Totals above SERVER_CAP get
 * the same bonuses as the cap itself.
 */
package hu.branolio.mobile;

import java.text.NumberFormat;
import java.util.Locale;

final class RankPresentation {
    static final long NAME_STEP = 50_000L;
    static final long SERVER_CAP = 500_000_000L;
    static final long REQUESTED_CAP = 999_999_999L;
    private static final String[] HU_ADJ = {"Bátor","Vad","Komor","Tüzes","Jeges","Viharos","Árnyék","Fényes","Vas","Acél","Pokoli","Mennyei","Végzetes","Titáni","Ősi","Fekete","Arany","Véres","Ezüst","Misztikus","Kegyetlen","Rendíthetetlen","Legyőzhetetlen","Halhatatlan","Félelmetes","Pusztító","Kirobbanó","Mennydörgő","Csillag","Hold","Nap","Sárkány","Démoni","Isteni","Királyi","Hősies","Legendás","Dicső","Végső","Kozmikus"};
    private static final String[] EN_ADJ = {"Brave","Wild","Grim","Fiery","Icy","Stormy","Shadow","Radiant","Iron","Steel","Infernal","Celestial","Fatal","Titanic","Ancient","Black","Golden","Crimson","Silver","Mystic","Cruel","Unshaken","Invincible","Immortal","Fearsome","Devastating","Explosive","Thunderous","Stellar","Lunar","Solar","Draconic","Demonic","Divine","Royal","Heroic","Legendary","Glorious","Ultimate","Cosmic"};
    private static final String[] HU_ROLE = {"Harcos","Bajnok","Lovag","Viking","Kalóz","Hadvezér","Kiválasztott","Hódító","Őrző","Mester","Nagyúr","Uralkodó","Fejedelem","Király","Császár","Titán","Legenda","Hős","Szellem","Pusztító","Halálosztó","Sárkány","Démon","Fenomén","Isten"};
    private static final String[] EN_ROLE = {"Warrior","Champion","Knight","Viking","Pirate","Warlord","Chosen One","Conqueror","Guardian","Master","Overlord","Ruler","Prince","King","Emperor","Titan","Legend","Hero","Spirit","Destroyer","Deathbringer","Dragon","Demon","Phenomenon","God"};
    /**
     * Step counts (points / NAME_STEP) that get a fixed name; each index matches the same position
     * in HU_SPECIAL and EN_SPECIAL.
     */
    private static final int[] SPECIAL = {1,5,10,40,100,180,300,400,1000,2000,3000,4000};
    private static final String[] HU_SPECIAL = {"Jó","Barátságos","Nemes","Lovagias","Zsírkirály","Udvarias","Hősies","Legendás","Félisten","Világuraló","Transzcendens","Fenomenális"};
    private static final String[] EN_SPECIAL = {"Good","Friendly","Noble","Chivalric","Grand King","Polite","Heroic","Legendary","Demigod","World Ruler","Transcendent","Phenomenal"};
    private static final String[] HU_END = {"Kitartó Kalóz I","Kitartó Kalóz II","Kitartó Kalóz III","Kitartó Kalóz IV","Rendíthetetlen Kalóz I","Rendíthetetlen Kalóz II","Rendíthetetlen Kalóz III","Rendíthetetlen Kalóz IV","Kíméletlen Kalóz","Rettegett Kalóz","Brutális Kalóz I","Brutális Kalóz II","Brutális Kalóz III","Brutális Kalóz IV","Legendás Kalóz"};
    private static final String[] EN_END = {"Persistent Pirate I","Persistent Pirate II","Persistent Pirate III","Persistent Pirate IV","Unshaken Pirate I","Unshaken Pirate II","Unshaken Pirate III","Unshaken Pirate IV","Ruthless Pirate","Dreaded Pirate","Brutal Pirate I","Brutal Pirate II","Brutal Pirate III","Brutal Pirate IV","Legendary Pirate"};
    private static final int[] COLORS = {0xff40ff59,0xff33e6ff,0xff738cff,0xffbf66ff,0xffff59d9,0xffff6659,0xffffa633,0xffffe033,0xffa6ff40,0xff40ffbf,0xffb3d9ff,0xffffbff2};
    static boolean english(String language){return "en".equals(language);}
    static int languageCode(String language){return english(language)?2:1;}
    /**
     * English groups digits with the UK locale and everything else with Hungarian, so one value
     * gets different separators per language.
     */
    static String number(long value,String language){return NumberFormat.getIntegerInstance(english(language)?Locale.UK:new Locale("hu","HU")).format(value);}
    /**
     * The generated name uses n−1: the adjective cycles every step over 40 entries, the role
     * advances every 40 steps over 25, and the numeral advances every 1000 steps, capped at IV.
     * Example: 150,000 gives n=3, which is not special, so index 2 gives "Grim Warrior I". 50,000
     * gives n=1, "Good". -500,000 gives "Aggressive". 260,000,000 gives end tier 2, "Persistent
     * Pirate III", and the end tier is capped at 14.
     */
    static String title(long points,String language){boolean en=english(language); if(points<0){int i=points<=-20_000_000?0:points<=-9_000_000?1:points<=-2_000_000?2:points<=-400_000?3:4; return en?new String[]{"Cruel","Malicious","Fraudulent","Aggressive","Neutral"}[i]:new String[]{"Kegyetlen","Rosszindulatú","Csalárd","Agresszív","Semleges"}[i];} if(points>=220_000_000L){int tier=(int)Math.min(14,(points-220_000_000L)/20_000_000L);return en?EN_END[tier]:HU_END[tier];} if(points>=200_000_000L)return en?"Phenomenal":"Fenomenális"; int n=(int)(points/NAME_STEP); if(n==0)return en?"Neutral":"Semleges"; for(int i=0;i<SPECIAL.length;i++)if(n==SPECIAL[i])return en?EN_SPECIAL[i]:HU_SPECIAL[i]; n--; return (en?EN_ADJ:HU_ADJ)[n%40]+" "+(en?EN_ROLE:HU_ROLE)[(n/40)%25]+" "+new String[]{"I","II","III","IV"}[Math.min(3,n/1000)];}
    /**
     * displayTitle returns an empty string in the neutral band between -400,000 and NAME_STEP,
     * both exclusive. nextNameAt returns -1 at or above SERVER_CAP. Example: 230,000,000 gives
     * 240,000,000, and 120,000 gives 150,000.
     */
    static String displayTitle(long points,String language){return points<NAME_STEP&&points>-400_000L?"":title(points,language);} static long nextNameAt(long points){if(points<0)return NAME_STEP;if(points>=SERVER_CAP)return -1;return points>=200_000_000L?200_000_000L+(points-200_000_000L)/20_000_000L*20_000_000L+20_000_000L:(points/NAME_STEP+1)*NAME_STEP;}
    /**
     * Both the 200,000,000–220,000,000 band and totals at or above SERVER_CAP use pink. End tiers
     * continue the 12-color cycle with an offset of 7, so 220,000,000 gives index 8. Below that,
     * 50,000 maps to index 0.
     */
    static int color(long p){if(p<0)return p<=-20_000_000?0xffff0000:p<=-9_000_000?0xffff5000:p<=-2_000_000?0xffff7800:p<=-400_000?0xffffb400:0xffffffff; if(p>=SERVER_CAP||(p>=200_000_000L&&p<220_000_000L))return 0xffff33b8; if(p>=220_000_000L)return COLORS[(int)((p-200_000_000L)/20_000_000L+7)%12]; if(p<NAME_STEP)return 0xffffffff; return COLORS[(int)(p/NAME_STEP-1)%12];}
    /**
     * Returns eight values in bonusNames order, and integer division truncates each one. Above
     * 200,000,000, k is clamped to 0–15 by SERVER_CAP. At k=15 the values are 200,000 HP, 160, 80,
     * 250, 80, 30, 80 and 80. In the 20,000,000 band, k counts NAME_STEP steps, so exactly
     * 20,000,000 gives 2,800 HP, 14, 7, 60, 10 and 0. Below 1,000,000 every value is zero.
     */
    static long[] bonuses(long x){long[] b=new long[8]; if(x>=200_000_000L){long k=(Math.min(x,SERVER_CAP)-200_000_000L)/20_000_000L; b[0]=80_000+120_000*k/15; b[1]=80+80*k/15; b[2]=35+45*k/15; b[3]=150+100*k/15; b[4]=40+40*k/15; b[5]=30; b[6]=b[7]=80*k/15; return b;} if(x>=20_000_000L){long k=(x-20_000_000L)/NAME_STEP; b[0]=2_800+77_200*k/3_600; b[1]=14+66*k/3_600; b[2]=7+28*k/3_600; b[3]=60+90*k/3_600; b[4]=10+30*k/3_600; b[5]=30*k/3_600; return b;} if(x>=15_000_000L){b[0]=2_100;b[1]=11;b[2]=4;return b;} if(x>=10_000_000L){b[0]=1_400;b[1]=7;return b;} if(x>=5_000_000L){b[0]=700;b[1]=4;return b;} if(x>=1_000_000L){b[0]=350;return b;} return b;}
    static String[] bonusNames(String language){return english(language)?new String[]{"Maximum HP","Strong against monsters","Magic resistance","Strong against half-humans","Piercing hit chance","Skill resistance penetration","Average damage","Skill damage"}:new String[]{"Maximális TP","Szörnyek elleni erő","Mágiaellenállás","Félemberek elleni erő","Átható találat esélye","Készségvédelem-áttörés","Átlagos kár","Készségkár"};}
    /**
     * Zero bonuses are skipped, and only index 0, maximum HP, is printed without a percent sign.
     */
    static String bonusSummary(long points,String language){StringBuilder out=new StringBuilder(); long[] b=bonuses(points); String[] names=bonusNames(language); for(int i=0;i<b.length;i++)if(b[i]!=0){if(out.length()>0)out.append('\n');out.append(names[i]).append(": +").append(number(b[i],language));if(i!=0)out.append('%');} return out.length()==0?(english(language)?"No rank bonus at this point total.":"Ezen a pontszámon még nincs rangbónusz."):out.toString();}
}
