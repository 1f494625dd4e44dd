/*
 * Maps a skill kind from 0 to 5 and a raw grade from 0 to 60 into a short badge, then into a
 * Hungarian title chosen by the badge letter. Any out-of-range or unmatched input gives "?".
 */
package hu.branolio.mobile;

final class SkillGradePresentation {
    /**
     * Values above each kind's threshold are shifted down before the range check. Example: skill 1
     * with value 25 gives 6, "M6". Skill 3 with value 40 gives "P", and with value 13 gives "H2".
     * Skill 4 with value 45 gives "L5".
     */
    static String badge(int skill,int value){if(skill<0||skill>5||value<0||value>60)return "?";if(skill==0)return value==0?"—":value<=20?Integer.toString(value):"?";if(value==0)return "?";if(skill==1){if(value>=20)value-=19;return value>=1&&value<=10?"M"+value:"?";}if(skill==2){if(value>=30)value-=29;return value>=1&&value<=10?"G"+value:"?";}if(skill==3){if(value>=40)value-=39;if(value==1)return "P";if(value>=2&&value<=11)return "L"+(value-1);if(value>=12&&value<=21)return "H"+(value-11);return "?";}if(value>10)value-=skill==4?40:50;return value>=1&&value<=10?(skill==4?"L":"H")+value:"?";}
    static String title(int skill,int value){String s=badge(skill,value);if(s.equals("—"))return "Még nem tanult";if(s.equals("?"))return "Ismeretlen készségfokozat";char letter=s.charAt(0);if(letter=='M')return "Mester · "+s;if(letter=='G')return "Nagymester · "+s;if(letter=='P')return "Tökéletes mester · P";if(letter=='L')return "Legendás mester · "+s;if(letter=='H')return "Hősies mester · "+s;return "Alapkészség · "+s+". szint";}
}
