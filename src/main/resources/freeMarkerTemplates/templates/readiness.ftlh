<#assign d = message?eval_json>
<!DOCTYPE html>
<html>
<head>
<meta charset="${charset}">
<title>Go/No-Go: ${d.report_id}</title>
<link rel="stylesheet" href="../css/readiness.css">
</head>
<body>
<h1><img src="../img/logo.png" alt=""> Go/No-Go report: ${d.report_id}</h1>
<p>Project: ${d.project}<br>Date: ${d.report_date}</p>
<table>
<tr><th>Row</th><th>Description</th><th>Total</th><th>Passed</th><th>Failed</th><th>Error</th><th>Pass rate interval</th><th>Mean</th></tr>
<#list d.rows as r>
<tr><td>${r.title}</td><td>${r.description!}</td><td>${r.total_size}</td><td>${r.passed_size}</td><td>${r.failed_size}</td><td>${r.error_size}</td>
<td>${r.IntervalL?string("0.0")}% - ${(r.IntervalL + r.IntervalH)?string("0.0")}%<div class="bar"><div style="margin-left:${r.IntervalL?c}%;width:${r.IntervalH?c}%"></div></div></td><td>${r.IntervalM?string("0.0")}%</td></tr>
</#list>
<tr class="total"><td>Total</td><td></td><td>${d.total_runs_size}</td><td colspan="3"></td>
<td>${d.total_IntervalL?string("0.0")}% - ${(d.total_IntervalL + d.total_IntervalH)?string("0.0")}%<div class="bar"><div style="margin-left:${d.total_IntervalL?c}%;width:${d.total_IntervalH?c}%"></div></div></td><td>${d.total_IntervalM?string("0.0")}%</td></tr>
</table>
</body>
</html>
