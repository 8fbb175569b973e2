package app.zenverio.com.ttcf.model;

import java.io.Serializable;

/**
 * 类描述：产品信息类
 */
public class Product implements Serializable {

    /**
     * Serializable so it can travel in Intent extras. The yes/no fields described below are held
     * as strings, not booleans.
     */
    public int debtid;
    public long amt;    // 起投金额
    public int days;    // 产品期限
    public int tpn;     //计息时间
    public int factamt;
    public String name;
    public String saletime;
    public int id;      // 产品id
    public int min;     // 递增金额
    public String type; // 产品类型
    public float syl;
    public float plge; //投资回报率
    public String yeb; //		是否为月息宝
    public String hot; //		是否为热门产品
    public String ptype;//产品期限类型

    public String safe; //		是否提供本息保障
    public String yhhq; //		否提供活期优息
    public String dec; //		产品简介
    public String purchase;//	用户购买状态
    public long total;
    public int tradeamt;
    public String des;

}
