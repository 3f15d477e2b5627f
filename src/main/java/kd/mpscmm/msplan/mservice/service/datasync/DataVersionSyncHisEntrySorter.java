package kd.mpscmm.msplan.mservice.service.datasync;

import kd.mpscmm.msplan.datasync.formplugin.DataVersionFormPlugin;

/**
 * 同步历史排序：按开始时间倒序（最新的在前），即数据版本单据上的同一排序。
 */
public class DataVersionSyncHisEntrySorter extends DataVersionFormPlugin.DataVersionFormSyncHisEntrySorter {
}
