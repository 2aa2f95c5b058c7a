/*
 * Holds one page of user risk records together with its paging values: total, page size and
 * current page. Each record in the nested RecordsBean gives a risk's name, code, level, last
 * pending time and whether it exists. The outer toString includes records, which prints each
 * RecordsBean through its own toString.
 */
package com.zentafen.kzt.ssologin.bean;

import java.util.List;

public class UserRiskInfoBean {

    /**
     * A String while size and current are ints, so arithmetic such as a page count needs parsing
     * first, and a null or non-numeric total would make that parse fail.
     */
    private String total;
    private int size;
    private int current;
    /**
     * Null until set; toString then prints "records=null" instead of failing.
     */
    private List<RecordsBean> records;

    public int getCurrent() {
        return current;
    }

    public List<RecordsBean> getRecords() {
        return records;
    }

    public int getSize() {
        return size;
    }

    public String getTotal() {
        return total;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public void setRecords(List<RecordsBean> records) {
        this.records = records;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    @Override
    public String toString() {
        return "UserRiskInfoBean{" +
                "total='" + total + '\'' +
                ", size=" + size +
                ", current=" + current +
                ", records=" + records +
                '}';
    }

    /**
     * Static nested class, so records can be built and held without an outer UserRiskInfoBean.
     */
    public static class RecordsBean {

        private String riskName;
        private String riskCode;
        /**
         * Kept as text; no date parsing or format check happens here.
         */
        private String lastPendingTime;
        /**
         * Defaults to false when never set, which cannot be told apart from an explicit false.
         */
        private boolean exist;
        private String riskLevel;

        public boolean getExist() {
            return exist;
        }

        public String getLastPendingTime() {
            return lastPendingTime;
        }

        public String getRiskCode() {
            return riskCode;
        }

        public String getRiskLevel() {
            return riskLevel;
        }

        public String getRiskName() {
            return riskName;
        }

        public void setExist(boolean exist) {
            this.exist = exist;
        }

        public void setLastPendingTime(String lastPendingTime) {
            this.lastPendingTime = lastPendingTime;
        }

        public void setRiskCode(String riskCode) {
            this.riskCode = riskCode;
        }

        public void setRiskLevel(String riskLevel) {
            this.riskLevel = riskLevel;
        }

        public void setRiskName(String riskName) {
            this.riskName = riskName;
        }

        @Override
        public String toString() {
            return "RecordsBean{" +
                    "riskName='" + riskName + '\'' +
                    ", riskCode='" + riskCode + '\'' +
                    ", lastPendingTime='" + lastPendingTime + '\'' +
                    ", exist=" + exist +
                    ", riskLevel='" + riskLevel + '\'' +
                    '}';
        }
    }
}
