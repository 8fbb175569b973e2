/*
 * Serializable record of one held product, with amounts, profits, status, lock period and
 * remaining days as public fields.
 */
package app.zenverio.com.ttcf.model;

import java.io.Serializable;

public class AssetsItem implements Serializable {

    public int productID;
    public String productName;
    public long investAm;//投资金额
    public long curProfit;
    public long reProfit;
    public int status;
    public int cycle; //锁定期
    public int reDays; //剩余天数
}
